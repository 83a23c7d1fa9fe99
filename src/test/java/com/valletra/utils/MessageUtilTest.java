/*
 * Checks that a core bundle message is formatted with its arguments and that MessageUtil.main
 * prints the hello message, with System.out swapped for a UTF-8 buffer and restored in finally
 * even if main throws.
 */
package com.valletra.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MessageUtilTest {

	@Test
	public void bundleTextsAndMain() throws Exception {
		assertEquals("[news] 待新增文档数: 3",
				MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "index.writer.info.createDocNum", "news", 3));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			MessageUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals(MessageUtil.get(Consts.RESOURCE_BUNDLE_BASE_CORE, "hello"), buf.toString("UTF-8").trim());
		assertEquals("你好，KSearch！", buf.toString("UTF-8").trim());
	}
}

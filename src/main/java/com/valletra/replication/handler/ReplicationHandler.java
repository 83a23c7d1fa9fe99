/*
 * Serves and pulls Lucene index commits over HTTP for one index. inform reads the replication
 * configuration and, by role, either hooks the index's commit and optimize events to
 * refreshReplicable or starts a daemon Timer that calls fetchIndex. On the master, handleRequest
 * answers each command from replicableCommit, which refreshReplicable and getReplicableCommit
 * maintain under the object's monitor, while findCommit and reserve go to the index's deletion
 * policy. On the slave, fetchIndex drives request() through indexversion, filelist and chunked
 * filecontent calls, stages the files in a temporary directory, and installFiles assembles a new
 * folder that exchangeIndex swaps in.
 */
package com.valletra.replication.handler;

import com.valletra.configuration.ConfigIndex;
import com.valletra.configuration.ConfigReplication;
import com.valletra.configuration.IndexConfig;
import com.valletra.events.EventArgs;
import com.valletra.events.EventListener;
import com.valletra.lucene.index.Index;
import com.valletra.lucene.index.IndexDeletionPolicyWrapper;
import com.valletra.replication.request.KSearchParams;
import com.valletra.replication.request.KSearchRequest;
import com.valletra.replication.response.KSearchResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.springframework.beans.BeanUtils;

/**
 * 索引复制管理器，每个启用了复制的索引一个。
 * 主索引(master)按请求的command参数应答从索引：indexversion（可复制提交点的版本和代数）、
 * filelist（该版本提交点的文件名和大小）、filecontent（提交点中一个文件从offset起的一段内容，每段至多FILE_CHUNK_SIZE字节）、details；
 * 应答期间按commitReserveDuration预留该提交点，避免复制中的文件被删除。
 * 从索引(slave)按pollInterval定时请求masterUrl，主索引的版本与本地不同时复制其文件并重新加载索引。
 * 请求都带有index参数（索引ID），主索引端的Servlet据此选择索引。
 */
public class ReplicationHandler implements RequestHandler {
	private static Logger logger = Logger.getLogger(ReplicationHandler.class);

	/**
	 * These strings serve both as request parameter names and as response keys; INDEX_VERSION and
	 * CMD_INDEX_VERSION share the value "indexversion", one as a command and one as a parameter or
	 * key.
	 */
	public static final String COMMAND = "command";
	public static final String CMD_INDEX_VERSION = "indexversion";
	public static final String CMD_GET_FILE_LIST = "filelist";
	public static final String CMD_GET_FILE = "filecontent";
	public static final String CMD_DETAILS = "details";
	public static final String INDEX = "index";
	public static final String INDEX_VERSION = "indexversion";
	public static final String GENERATION = "generation";
	public static final String FILE = "file";
	public static final String FILE_LIST = "filelist";
	public static final String FILE_CONTENT = "filecontent";
	public static final String OFFSET = "offset";
	public static final String NAME = "name";
	public static final String SIZE = "size";
	public static final String STATUS = "status";
	public static final String MESSAGE = "message";
	public static final String OK = "OK";
	public static final String ERROR = "ERROR";

	//从索引下载文件时使用的临时目录（索引目录下）
	private static final String TEMP_DIR = "replication.tmp";
	//文件内容分段传送时每段的字节数
	private static final int FILE_CHUNK_SIZE = 1024 * 1024;

	private Index index;
	/**
	 * If inform finds no replication configuration, master and slave both stay false, so
	 * handleRequest rejects every command except details.
	 */
	private String role;
	private boolean master;
	private boolean slave;

	//主索引：在何时提供复制（commit/optimize/startup）以及提交点的预留时长
	private final Set<String> replicateAfter = new HashSet<String>();
	/**
	 * The value is in milliseconds and is overridden by commitReserveDuration. Every indexversion,
	 * filelist or filecontent request passes it to the policy again through reserve.
	 */
	private long reserveCommitDuration = 10000;

	//主索引：当前可复制的提交点，以及保存它的删除策略对象（索引重新初始化后会更换）
	private IndexCommit replicableCommit;
	/**
	 * This is compared by identity with index.getDeletionPolicy(). When it differs, the index has
	 * a new policy object, so the saved commit point no longer applies.
	 */
	private IndexDeletionPolicyWrapper savedPolicy;

	//从索引：主索引地址、轮询间隔和HTTP设置
	private String masterUrl;
	private long pollInterval;
	/**
	 * The connect and read timeouts are in milliseconds and are passed to HttpURLConnection on
	 * every request.
	 */
	private int httpConnTimeout = 5000;
	private int httpReadTimeout = 10000;
	private String httpBasicAuthUser;
	private String httpBasicAuthPassword;
	private Timer pollTimer;
	/**
	 * This serializes fetchIndex, so a timer poll and a direct call never share the temporary
	 * directory or install at the same moment.
	 */
	private final Object fetchLock = new Object();
	/**
	 * These fields are volatile because the timer thread writes them and getDetails reads them on
	 * request threads.
	 */
	private volatile long lastReplicationTime;
	private volatile long lastReplicatedVersion;

	public ReplicationHandler() {
	}

	/**
	 * 按复制配置初始化：主索引监听提交和优化事件，从索引启动定时轮询
	 *
	 * @param index 复制的索引
	 */
	public void inform(Index index) {
		this.index = index;
		// The configuration is taken from the global IndexConfig, not from the index itself.
		ConfigReplication config = IndexConfig.getInstance().getConfigReplication();
		if (config == null)
			return;
		role = config.getRole();
		master = "master".equalsIgnoreCase(role);
		slave = "slave".equalsIgnoreCase(role);

		if (master) {
			if (config.getReplicateAfter() != null) {
				// Each configured value may hold several comma-separated items. For example,
				// ["Commit, optimize"] gives {"commit", "optimize"}, trimmed and lower-cased, and
				// blank items are skipped.
				for (String value : config.getReplicateAfter())
					for (String item : value.split(","))
						if (item.trim().length() > 0)
							replicateAfter.add(item.trim().toLowerCase());
			}
			// With nothing configured, every new commit becomes replicable.
			if (replicateAfter.isEmpty())
				replicateAfter.add("commit");
			reserveCommitDuration = readInterval(config.getCommitReserveDuration(), reserveCommitDuration);
			// This passes startup as true, so a "startup" setting can publish the commit that
			// already exists when the handler is wired.
			refreshReplicable(true);

			// One listener serves both the commit and the optimize event. refreshReplicable
			// decides from the segment count whether an optimize happened.
			EventListener<EventArgs> listener = new EventListener<EventArgs>() {
				public void onEvent(Object sender, EventArgs e) {
					refreshReplicable(false);
				}
			};
			index.commitEventHandler.addListener(listener);
			index.optimizeEventHandler.addListener(listener);
		}

		if (slave) {
			masterUrl = config.getMasterUrl();
			// A missing or blank pollInterval reads as 0, and then no timer is started, so
			// fetchIndex runs only when called directly.
			pollInterval = readInterval(config.getPollInterval(), 0);
			if (config.getHttpConnTimeout() != null)
				httpConnTimeout = Integer.parseInt(config.getHttpConnTimeout().trim());
			if (config.getHttpReadTimeout() != null)
				httpReadTimeout = Integer.parseInt(config.getHttpReadTimeout().trim());
			httpBasicAuthUser = config.getHttpBasicAuthUser();
			httpBasicAuthPassword = config.getHttpBasicAuthPassword();

			if (masterUrl != null && pollInterval > 0) {
				// The Timer thread is a daemon, and the first poll waits a full interval.
				pollTimer = new Timer("replication-" + index.getIndexID(), true);
				pollTimer.schedule(new TimerTask() {
					public void run() {
						fetchIndex();
					}
				}, pollInterval, pollInterval);
			}
			//索引关闭时停止轮询
			index.closingEventHandler.addListener(new EventListener<EventArgs>() {
				public void onEvent(Object sender, EventArgs e) {
					destroy();
				}
			});
		}
	}

	/**
	 * 停止从索引的定时轮询
	 */
	public void destroy() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	public boolean isMaster() {
		return master;
	}

	public boolean isSlave() {
		return slave;
	}

	/**
	 * 应答复制请求，按command参数分别处理
	 */
	public void handleRequest(KSearchRequest req, KSearchResponse rsp) {
		KSearchParams params = req.getParams();
		String command = params.get(COMMAND);
		try {
			// details is answered for any role. Every other command requires the master role.
			if (CMD_DETAILS.equalsIgnoreCase(command)) {
				getDetails(rsp);
			} else if (!master) {
				throw new IllegalStateException("not a master index: " + index.getIndexID());
			} else if (CMD_INDEX_VERSION.equalsIgnoreCase(command)) {
				// A zero version or generation means the master has no replicable commit;
				// fetchIndex treats version 0 as nothing to fetch.
				IndexCommit commit = getReplicableCommit();
				if (commit != null)
					reserve(commit.getVersion());
				rsp.add(INDEX_VERSION, commit == null ? 0L : commit.getVersion());
				rsp.add(GENERATION, commit == null ? 0L : commit.getGeneration());
			} else if (CMD_GET_FILE_LIST.equalsIgnoreCase(command)) {
				long version = params.getLong(INDEX_VERSION, 0);
				// findCommit throws for an unknown version, so the reservation below is only made
				// for a commit that exists.
				IndexCommit commit = findCommit(version);
				reserve(version);
				List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
				for (String name : commit.getFileNames()) {
					Map<String, Object> file = new LinkedHashMap<String, Object>();
					file.put(NAME, name);
					// Each file's size is taken from the commit's Directory. The slave uses it
					// both to skip unchanged local files and to know when its chunk loop is done.
					file.put(SIZE, commit.getDirectory().fileLength(name));
					files.add(file);
				}
				rsp.add(INDEX_VERSION, version);
				rsp.add(GENERATION, commit.getGeneration());
				rsp.add(FILE_LIST, files);
			} else if (CMD_GET_FILE.equalsIgnoreCase(command)) {
				long version = params.getLong(INDEX_VERSION, 0);
				String name = params.get(FILE);
				IndexCommit commit = findCommit(version);
				// Only names listed in the commit can be read, so the file parameter cannot reach
				// other files in the directory.
				if (name == null || !commit.getFileNames().contains(name))
					throw new IllegalArgumentException("file not in commit " + version + ": " + name);
				reserve(version);
				rsp.add(FILE, name);
				rsp.add(FILE_CONTENT, readFile(commit.getDirectory(), name, params.getLong(OFFSET, 0)));
			} else {
				throw new IllegalArgumentException("unknown command: " + command);
			}
			rsp.add(STATUS, OK);
		} catch (Exception e) {
			logger.error("replication request failed.[" + index.getIndexID() + "] " + command, e);
			rsp.add(STATUS, ERROR);
			rsp.add(MESSAGE, e.toString());
		}
	}

	//索引复制的状态
	private void getDetails(KSearchResponse rsp) throws IOException {
		rsp.add("role", role);
		rsp.add(INDEX, index.getIndexID());
		rsp.add(INDEX_VERSION, index.getIndexVersion());
		if (master) {
			IndexCommit commit = getReplicableCommit();
			rsp.add("replicableVersion", commit == null ? 0L : commit.getVersion());
			rsp.add("replicateAfter", new ArrayList<String>(replicateAfter));
		}
		if (slave) {
			rsp.add("masterUrl", masterUrl);
			rsp.add("pollInterval", pollInterval);
			rsp.add("lastReplicationTime", lastReplicationTime);
			rsp.add("lastReplicatedVersion", lastReplicatedVersion);
		}
	}

	/**
	 * 按replicateAfter的设置判断最新的提交点是否可复制，可复制时保存它并释放之前的提交点。
	 * 索引重新初始化（reload、全量交换）后删除策略对象更换，视同启动。
	 *
	 * @param startup 是否为启动时
	 */
	private synchronized void refreshReplicable(boolean startup) {
		IndexDeletionPolicyWrapper policy = index.getDeletionPolicy();
		if (policy == null)
			return;
		// After a reload or a full swap, the old commit reference belongs to the previous policy,
		// so it is dropped without release and the refresh is treated as a startup.
		if (policy != savedPolicy) {
			savedPolicy = policy;
			replicableCommit = null;
			startup = true;
		}
		IndexCommit latest = policy.getLatestCommit();
		if (latest == null)
			return;
		// For example, with replicateAfter={"optimize"} a commit with three segments is not
		// published, but one with a single segment is.
		boolean replicable = replicateAfter.contains("commit")
				|| (startup && replicateAfter.contains("startup"))
				|| (replicateAfter.contains("optimize") && latest.getSegmentCount() <= 1);
		// An unchanged latest version returns early, so the same commit point is never saved
		// twice.
		if (!replicable || (replicableCommit != null && replicableCommit.getVersion() == latest.getVersion()))
			return;
		// The new commit is saved before the old one is released, so a saved replicable commit
		// exists at every moment.
		policy.saveCommitPoint(latest.getVersion());
		if (replicableCommit != null)
			policy.releaseCommitPoint(replicableCommit.getVersion());
		replicableCommit = latest;
	}

	/**
	 * 返回当前可复制的提交点，没有时为null；只读索引（无删除策略）为检索器打开的提交点
	 */
	private synchronized IndexCommit getReplicableCommit() throws IOException {
		// A read-only index has no policy, so the commit opened by the current searcher is served
		// and nothing is saved or reserved.
		if (index.getDeletionPolicy() == null)
			return getReaderCommit();
		if (index.getDeletionPolicy() != savedPolicy)
			refreshReplicable(true);
		return replicableCommit;
	}

	//检索器打开的提交点
	private IndexCommit getReaderCommit() throws IOException {
		IndexSearcher searcher = index.getIndexSearcher();
		try {
			return searcher.getIndexReader().getIndexCommit();
		} finally {
			// The searcher is always handed back, even if reading the commit throws.
			index.releaseIndexSearcher(searcher);
		}
	}

	//按版本号取得现存的提交点
	private IndexCommit findCommit(long version) throws IOException {
		IndexDeletionPolicyWrapper policy = index.getDeletionPolicy();
		// Without a policy, the only valid version is the one the searcher has open.
		IndexCommit commit = policy != null ? policy.getCommitPoint(version) : getReaderCommit();
		if (commit == null || commit.getVersion() != version)
			throw new IllegalArgumentException("invalid indexversion: " + version);
		return commit;
	}

	//预留提交点，复制期间不被删除
	private void reserve(long version) {
		IndexDeletionPolicyWrapper policy = index.getDeletionPolicy();
		if (policy != null)
			policy.setReserveDuration(version, reserveCommitDuration);
	}

	//读取索引文件从offset起的一段内容
	private static byte[] readFile(Directory dir, String name, long offset) throws IOException {
		IndexInput in = dir.openInput(name);
		try {
			in.seek(offset);
			// A chunk is at most FILE_CHUNK_SIZE bytes. For example, a file of 2,500,000 bytes at
			// offset 2,097,152 gives min(1,048,576, 402,848) = 402,848 bytes. An offset at the end
			// gives an empty array.
			byte[] bytes = new byte[(int) Math.min(FILE_CHUNK_SIZE, in.length() - offset)];
			in.readBytes(bytes, 0, bytes.length);
			return bytes;
		} finally {
			in.close();
		}
	}

	/**
	 * 立即从主索引复制一次：主索引可复制的版本与本地索引不同时，下载该提交点的文件（本地已有的同名同大小文件跳过，
	 * segments_N除外），在新文件夹中组成该提交点，再在检索锁内换入索引（检索等待换入结束）。
	 *
	 * @return 复制了新版本时返回true
	 */
	public boolean fetchIndex() {
		// The timer only exists on a slave, but this guard also covers direct calls on other
		// roles.
		if (!slave || masterUrl == null)
			return false;
		synchronized (fetchLock) {
			File indexDir = new File(index.getConfig().getIndexDir());
			File tempDir = new File(indexDir, TEMP_DIR);
			try {
				NamedList<Object> versionRsp = request(CMD_INDEX_VERSION, "");
				long version = ((Number) versionRsp.get(INDEX_VERSION)).longValue();
				long generation = ((Number) versionRsp.get(GENERATION)).longValue();
				String[] localFiles = indexDir.list();
				// The local generation comes from the segments_N file names in the index folder,
				// and a missing folder counts as no files.
				long localGeneration = SegmentInfos.getCurrentSegmentGeneration(localFiles == null ? new String[0] : localFiles);
				// Version 0 means the master has nothing to offer. The same version with the same
				// generation means the local index already matches.
				if (version == 0 || (version == index.getIndexVersion() && generation == localGeneration))
					return false;

				NamedList<Object> listRsp = request(CMD_GET_FILE_LIST, "&" + INDEX_VERSION + "=" + version);
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> files = (List<Map<String, Object>>) listRsp.get(FILE_LIST);

				//主索引的代数不大于本地时，本地同名文件不可信，全部下载
				boolean fullCopy = generation <= localGeneration;

				// The temporary directory is cleared first, because chunks are appended and
				// leftovers from an earlier failed run would corrupt the files.
				FileUtils.deleteDirectory(tempDir);
				tempDir.mkdirs();
				Set<String> names = new HashSet<String>();
				String segmentsFile = null;
				for (Map<String, Object> file : files) {
					String name = (String) file.get(NAME);
					long size = ((Number) file.get(SIZE)).longValue();
					names.add(name);
					boolean isSegments = name.startsWith("segments_");
					if (isSegments)
						segmentsFile = name;
					File local = new File(indexDir, name);
					// A segments_N file is always downloaded, because it is what defines the
					// commit.
					if (!fullCopy && !isSegments && local.isFile() && local.length() == size)
						continue;
					long offset = 0;
					do {
						NamedList<Object> fileRsp = request(CMD_GET_FILE, "&" + INDEX_VERSION + "=" + version
								+ "&" + FILE + "=" + URLEncoder.encode(name, "UTF-8") + "&" + OFFSET + "=" + offset);
						byte[] content = (byte[]) fileRsp.get(FILE_CONTENT);
						// This checks each chunk against the advertised size. Overshooting, or an
						// empty chunk before the end, aborts the whole fetch. A file of size 0
						// takes one request, writes an empty file and leaves the loop.
						if (content == null || offset + content.length > size || (content.length == 0 && offset < size))
							throw new IOException("file size mismatch: " + name);
						FileUtils.writeByteArrayToFile(new File(tempDir, name), content, true);
						offset += content.length;
					} while (offset < size);
				}
				// Without a segments_N file the new folder could not be opened as a commit, so the
				// fetch is abandoned before anything is installed.
				if (segmentsFile == null)
					throw new IOException("no segments file in filelist of version " + version);

				installFiles(indexDir, tempDir, names);
				lastReplicationTime = System.currentTimeMillis();
				lastReplicatedVersion = version;
				logger.info("index replicated.[" + index.getIndexID() + "] version " + version);
				return true;
			} catch (Exception e) {
				logger.error("index replication failed.[" + index.getIndexID() + "]", e);
				return false;
			} finally {
				// The temporary directory is removed on success and on failure. After installFiles
				// it only holds files that were not moved.
				FileUtils.deleteQuietly(tempDir);
			}
		}
	}

	//在新文件夹中组成新提交点（移入下载的文件，复制本地已有的文件），再由索引在检索锁内换入（同批量写入的全量更新）
	private void installFiles(File indexDir, File tempDir, Set<String> names) throws IOException {
		ConfigIndex newConfig = new ConfigIndex();
		// The new index gets a copy of the current configuration whose folder name carries a
		// millisecond suffix, so the files never overwrite the live folder.
		BeanUtils.copyProperties(index.getConfig(), newConfig);
		newConfig.setIndexFolderName(newConfig.getIndexFolderName() + "." + System.currentTimeMillis());
		for (String name : names) {
			File downloaded = new File(tempDir, name), target = new File(newConfig.getIndexDir(), name);
			// Downloaded files are moved from the temporary directory. Skipped files are copied
			// from the live folder, so the live index stays intact until exchangeIndex runs.
			if (downloaded.isFile())
				FileUtils.moveFile(downloaded, target);
			else
				FileUtils.copyFile(new File(indexDir, name), target);
		}
		index.exchangeIndex(new Index(newConfig, false));
	}

	//向主索引发送请求，解码javabin格式的应答
	@SuppressWarnings("unchecked")
	private NamedList<Object> request(String command, String params) throws IOException {
		String url = masterUrl + (masterUrl.indexOf('?') < 0 ? "?" : "&") + COMMAND + "=" + command
				+ "&wt=javabin&" + INDEX + "=" + URLEncoder.encode(index.getIndexID(), "UTF-8") + params;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(httpConnTimeout);
		conn.setReadTimeout(httpReadTimeout);
		if (httpBasicAuthUser != null) {
			// A missing password is sent as empty, giving "user:". The pair is UTF-8
			// Base64-encoded for HTTP Basic authentication.
			String auth = httpBasicAuthUser + ":" + (httpBasicAuthPassword == null ? "" : httpBasicAuthPassword);
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
		}
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			InputStream in = conn.getInputStream();
			NamedList<Object> rsp;
			try {
				rsp = (NamedList<Object>) new JavaBinCodec().unmarshal(in);
			} finally {
				in.close();
			}
			// A reply whose status is not OK is turned into an IOException carrying the master's
			// message, so callers only see successful replies.
			if (!OK.equals(rsp.get(STATUS)))
				throw new IOException("master error for " + url + ": " + rsp.get(MESSAGE));
			return rsp;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 解析时间间隔，格式为 hh:mm:ss（也可以是 mm:ss 或秒数）
	 *
	 * @return 毫秒数，未设置时返回默认值
	 */
	static long readInterval(String interval, long def) {
		if (interval == null || interval.trim().length() == 0)
			return def;
		long seconds = 0;
		// Each colon-separated part shifts the total by a factor of 60. For example, "01:02:03"
		// gives ((1)*60+2)*60+3 = 3723 s, or 3,723,000 ms, and "90" gives 90,000 ms. A part that
		// is not a number throws NumberFormatException.
		for (String part : interval.trim().split(":"))
			seconds = seconds * 60 + Long.parseLong(part.trim());
		return seconds * 1000;
	}
}

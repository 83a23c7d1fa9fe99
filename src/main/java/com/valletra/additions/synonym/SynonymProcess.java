/*
 * Rewrites a search query into two strings: one keeping each term as typed and one where terms
 * with cached synonyms become an OR group. execute resets state, then quoteHandler scans
 * characters, cutting words at quotes, unescaped parentheses and minus signs, plus signs and
 * spaces not between English characters; separators go to both outputs and each word goes to
 * quoteHandlerAddWord. That passes AND/OR through, writes other words plainly to the first output
 * and hands them to synonymHandler, which reads the synonym map from the DataCacheContainer
 * instance. charPreWord carries the separator seen just before a word so synonymHandler can pick
 * its prefix; results are read through the getters after execute.
 */
package com.valletra.additions.synonym;

import com.valletra.additions.DataCacheContainer;
import com.valletra.utils.CharacterUtil;
import com.valletra.utils.ChineaseNumberUtil;
import com.valletra.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将用户查询字符串加入同义词处理，不更改原字符串，保存同义词处理结果。
 * 查询字符串中的AND、OR不做同义词处理，直接保留。
 * @result1 : 保存原查询字符串
 * @result2 : 保存包括相应同义词的查询字符串
 */
public class SynonymProcess {
    // ignoreActive：是否忽略同义词的"启用"状态
    // 当ignoreActive设为true时，未启用的同义词也会参与处理
    private boolean ignoreActive;
    // 是否在处理同义词之前先做数字变换
    private boolean changeDigit;
    // withoutSynonym：不做同义词替换的查询语句
    private StringBuilder withoutSynonym;
    // withSynonym：替换同义词后的查询语句
    private StringBuilder withSynonym;
    // 是否有同义词替换
    private boolean hasSynonym;
    // 存储解析处理过程中前一个有效字符
    private char charPreWord;

    /**
     * Digit conversion is on unless setChangeDigit(false) is called before execute.
     */
    public SynonymProcess(boolean ignoreActive)
    {
        this.ignoreActive = ignoreActive;
        this.changeDigit = true;
        withoutSynonym = new StringBuilder();
        withSynonym = new StringBuilder();
        charPreWord = 0;
    }

    /**
     * Also clears hasSynonym and charPreWord, so one instance can be reused for several queries.
     */
    public void reset(){
        if(withoutSynonym.length() > 0){
            withoutSynonym.setLength(0);
        }
        if(withSynonym.length() > 0){
            withSynonym.setLength(0);
        }
        charPreWord = 0;
        hasSynonym = false;
    }

    public String getStrWithoutSynonym(){ return withoutSynonym.toString(); }
    public String getStrWithSynonym(){ return withSynonym.toString(); }
    public boolean isChangeDigit() {
        return changeDigit;
    }

    public void setChangeDigit(boolean changeDigit) {
        this.changeDigit = changeDigit;
    }

    /**
     * Null or empty input returns before reset, leaving results from the previous call readable.
     */
    public void execute(String text){
        if(text == null || text.length() == 0){ return; }
        reset();
        quoteHandler(text);
    }

    private void allAppend(char c){
        withoutSynonym.append(c);
        withSynonym.append(c);
    }

    private void allAppend(String s){
        withoutSynonym.append(s);
        withSynonym.append(s);
    }

    // 处理主流程，函数内部实现了各种分隔符的处理
    private void quoteHandler(String text){
        // The quote characters themselves are never copied; appendTerm adds them back around each
        // quoted word.
        StringBuilder word = new StringBuilder();
        // 用于标记text是否在引号中，如果引号（"）的数量为奇数，则说明text在引号中
        int quoteCount = 0;
        char[] textChars = text.toCharArray();
        // pc：上一个字符，用于判断前一个字符
        char pc = ' ';
        for(int i = 0; i < textChars.length; i++){
            // c：当前正在处理的字符
            char c = textChars[i];
            if(i > 0){
                pc = textChars[i - 1];
            }
            // 引号处理
            if(c == '"'){
                // 引号中断处理，把之前获得的term加入同义词处理
                if(quoteCount % 2 == 1){
                    this.quoteHandlerAddWord(word, true);
                }
                quoteCount++;
                continue;
            }
            // 查询语法关键符号处理，这些符号都会直接添加到结果字符串中，不加入同义词对应
            else if(c == '(' || c == ')'){
                // 括号的前一个如果是\，则表明该括号是一个普通括号
                if(i > 0){
                    char pre = textChars[i - 1];
                    if( pre == '\\'){
                        word.append(c);
                        continue;
                    }
                }
                quoteHandlerAddWord(word, quoteCount % 2 == 1);
                allAppend(c);
                charPreWord = c;
                continue;
            }else if(c == ' '){
                // pc starts as a space, so a leading space always splits. Example: in "tax law"
                // both neighbours are English per CharacterUtil, so "tax law" stays one word; a
                // space next to a Chinese character splits.
                boolean split = false;
                // 空格前后都是英文字符时，空格属于英文词组的一部分；否则作为分隔符
                if(CharacterUtil.isEnglish(pc) == false){
                    split = true;
                }else if(i < textChars.length - 1){
                    char nc = textChars[i + 1];
                    if(CharacterUtil.isEnglish(nc) == false){
                        split = true;
                    }
                }else{
                    split = true;
                }
                if(split){
                    // 把之前获得的term加入到同义词处理
                    quoteHandlerAddWord(word, quoteCount % 2 == 1);
                    allAppend(c);
                    charPreWord = c;
                }else{
                    word.append(c);
                }
                continue;
            }else if(c == '+' || (c == '-' && pc != '\\')){
                // 把之前获得的term加入到同义词处理
                quoteHandlerAddWord(word, quoteCount % 2 == 1);
                allAppend(c);
                charPreWord = c;
                continue;
            }
            word.append(c);
        }
        // Flushes the last word; an unclosed quote still marks it as quoted.
        quoteHandlerAddWord(word, quoteCount % 2 == 1);
    }

    private void quoteHandlerAddWord(StringBuilder word, boolean quote){
        if(word.length() > 0){
            String wordStr = word.toString();
            word.setLength(0);
            // Only the exact upper-case operators pass through; "and" is treated as a term.
            if("AND".equals(wordStr) || "OR".equals(wordStr)){
                allAppend(wordStr);
            }else{
                appendTerm(withoutSynonym, wordStr, quote);
                synonymHandler(wordStr, quote);
            }
            // Cleared after synonymHandler has read it, so a later word does not see a separator
            // from before this one.
            charPreWord = 0;
        }
    }

    private void synonymHandler(String text, boolean quote){
        // Without loaded synonyms the word is copied as is and hasSynonym stays false.
        Map synonymMap = DataCacheContainer.getInstance().get(DataCacheContainer.CachingDataName.Synonym);
        if(synonymMap == null || synonymMap.size() == 0){
            appendTerm(withSynonym, text, quote);
            return;
        }
        /*
        判断当前词条是否有同义词，同时搜集该同义词的同义词（生成同义词列表）
            规定：
                a. 同义词设置为“启用”（或忽略启用状态）时才参与处理
                b. 如果同义词设置为忽略来源词，则来源词不保留在同义词列表中
         */
        List<String> qList = new ArrayList<String>();

        // 先把本身加入到同义词列表中
        qList.add(text);

        // 词条中有 数字 + “章”、“条”、“款”、“号” 时，把数字变换后的形式也加入同义词列表
        if(changeDigit){
            // Example: "第12条第3款" matches "12" and "3"; each digit run is replaced by digitChange's
            // result, and a run whose conversion is null or empty stays unchanged.
            Pattern numberPattern = Pattern.compile("(\\d+)[章条款号]");
            Matcher m = numberPattern.matcher(text);
            StringBuilder numberBuilder = new StringBuilder(text);
            boolean hasNumber = false;
            // 前面的变换使后面数字在numberBuilder中的位置移动的字符数
            int shift = 0;
            while(m.find()){
                String changed = digitChange(m.group(1));
                if(!StringUtil.isNullOrEmpty(changed)){
                    // Offsets come from the original text, so shift adds the length change of
                    // earlier replacements: if "12" becomes three characters, shift is 1 and "3"
                    // at original index 5 is replaced at index 6.
                    numberBuilder.replace(m.start(1) + shift, m.end(1) + shift, changed);
                    shift += changed.length() - m.group(1).length();
                    hasNumber = true;
                }
            }
            // 有数字变换时才加入同义词列表
            if(hasNumber){
                qList.add(numberBuilder.toString());
            }
        }

        // 遍历可能的同义词对应表，把对应的同义词加入到同义词列表
        for(Map.Entry<String, SynonymItem> entry : ((Map<String, SynonymItem>)synonymMap).entrySet()){
            String source = entry.getKey();
            SynonymItem si = entry.getValue();
            // 如果该同义词被禁用则不作处理
            if(si.getActived() == false && ignoreActive == false){
                continue;
            }
            // 如果有对应的同义词
            if( text.contains(source)){
                List<String> newQList = new ArrayList<String>();
                // 如果不用忽略该词，先把该词加入到同义词列表中（相当于与同义词OR）
                if(si.isIgnoreSource() == false){
                    newQList.addAll(qList);
                }

                // 遍历每条语句，把单元词替换成对应的同义词
                for(String q : qList){
                    for(String t : si.getTargets()){
                        int sourceIndex = q.indexOf(source);
                        int targetIndex = q.indexOf(t);
                        // 应对循环情况的额外处理（例如原词：零购税，目标词：免税，取消时：免税->零购税，零购税->免税与目标相一致）
                        if(sourceIndex > -1 && (sourceIndex != targetIndex || source.length() > t.length())){
                            String newQ = q.replace(source, t);
                            // 如果有重复则不添加
                            if(!newQList.contains(newQ)){
                                newQList.add(newQ);
                            }
                        }
                    }
                }
                // With ignoreSource the new list holds only replaced variants, so the word itself
                // drops out.
                qList = newQList;
            }
        }
        // 如果同义词列表中还有不同的内容（长度大于1），则生成对应的查询语句
        if(qList.size() > 1){
            // 加入用 OR 组成的同义词list，形如:"专利" OR "发明专利" OR "外观设计专利"，并在外面加括号
            if(charPreWord == ')'){
                withSynonym.append(" ");
            }
            if(charPreWord != '-'){
                withSynonym.append("+");
            }
            withSynonym.append("(");
            appendTerm(withSynonym,qList.get(0),quote);
            for(int i = 1; i < qList.size(); i++){
                withSynonym.append(" OR ");
                appendTerm(withSynonym,qList.get(i),quote);
            }
            withSynonym.append(")");
            hasSynonym = true;
        } else if(qList.size() == 1)
        {
            appendTerm(withSynonym, qList.get(0), quote);
            if(!text.equals(qList.get(0))) hasSynonym = true; // 忽略来源词时，唯一的同义词替换了原词
        }
        else
        {
            // Reached when ignoreSource emptied the list and no target produced a replacement; the
            // original word is kept.
            appendTerm(withSynonym, text, quote);
        }
    }

    // 针对带“条”、“款”等的词做数字变换，在中文数字与阿拉伯数字之间转换
    private String digitChange(String term)
    {
        String result = null;
        // Null when neither conversion yields a value; synonymHandler then leaves that digit run
        // untouched.
        Integer intNum = ChineaseNumberUtil.convertToNumber(term);
        if (intNum == null) // 转换失败就表示字符串本来就是数字，反过来搞
        {
            String strNum = ChineaseNumberUtil.convertToChinese(term, 3);
            if (strNum != null) {
                result = strNum;
            }
        } else
        {
            result = intNum.toString();
        }
        return result;
    }

    /**
     * Quoted words are wrapped in double quotes so phrase searches survive in both outputs.
     */
    private void appendTerm(StringBuilder textBuilder, String text, boolean quote){
        if(quote)
        {
            textBuilder.append("\"").append(text).append("\"");
        }
        else
        {
            textBuilder.append(text);
        }
    }
    public boolean hasSynonym() {
        return hasSynonym;
    }
}

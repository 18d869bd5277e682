/*
 * Decides whether a name passes a filter given either as a regular expression or as include and
 * exclude substring lists. match gives the regex precedence whenever it has text. Otherwise a name
 * must contain at least one include entry, if there are any, and none of the exclude entries.
 * Missing or empty rules accept everything.
 */
package iot.tmis.top.driver.opcda.controller;

import java.util.List;

import org.springframework.util.StringUtils;

public class StringMatcher {
    private List<String> include;
    private List<String> exclude;
    private String regex;

    public List<String> getInclude() {
        return include;
    }

    public void setInclude(List<String> include) {
        this.include = include;
    }

    public List<String> getExclude() {
        return exclude;
    }

    public void setExclude(List<String> exclude) {
        this.exclude = exclude;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }


    // 是否满足包含搜索
    public boolean includeJudge(String str) {
        // Example: with include ["Temp","Press"], "Line1.Temp" passes and "Line1.Flow" does not.
        if (include == null || include.size() == 0) {
            return true;
        }
        for (String s : include) {
            if (str.contains(s)) {
                return true;
            }
        }
        return false;
    }

    // 是否满足排除
    public boolean excludeJudge(String str) {
        if (exclude == null || exclude.size() == 0) {
            return true;
        }
        for (String s : exclude) {
            if (str.contains(s)) {
                return false;
            }
        }
        return true;
    }

    // 是否满足正则过滤
    public boolean regexJudge(String str) {
        // isEmpty lets a whitespace-only regex through to matching, whereas match uses hasText and
        // sends such a regex to the substring lists instead.
        if (StringUtils.isEmpty(regex)) {
            return true;
        }
        try {
            // String.matches must match the whole name, so "Temp" rejects "Line1.Temp" while
            // ".*Temp" accepts it. An invalid pattern throws, and the catch then accepts the name.
            return str.matches(regex);
        } catch (Exception e) {
            // 正则出错不过滤
            return true;
        }
    }

    public boolean match(String str) {
        if (StringUtils.hasText(regex)) {
            //正则优先
            return regexJudge(str);
        }
        return includeJudge(str) && excludeJudge(str);
    }

}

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


    // \u662f\u5426\u6ee1\u8db3\u5305\u542b\u641c\u7d22
    public boolean includeJudge(String str) {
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

    // \u662f\u5426\u6ee1\u8db3\u6392\u9664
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

    // \u662f\u5426\u6ee1\u8db3\u6b63\u5219\u8fc7\u6ee4
    public boolean regexJudge(String str) {
        if (StringUtils.isEmpty(regex)) {
            return true;
        }
        try {
            return str.matches(regex);
        } catch (Exception e) {
            // \u6b63\u5219\u51fa\u9519\u4e0d\u8fc7\u6ee4
            return true;
        }
    }

    public boolean match(String str) {
        if (StringUtils.hasText(regex)) {
            //\u6b63\u5219\u4f18\u5148
            return regexJudge(str);
        }
        return includeJudge(str) && excludeJudge(str);
    }

}

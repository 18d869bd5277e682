/*
 * Checks how StringMatcher filters item names by include and exclude lists and by a regex.
 */
package iot.tmis.top.driver.opcda.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class StringMatcherTest {
    private final StringMatcher matcher = new StringMatcher();

    @Test
    void includeAndExclude() {
        // With nothing set, every name matches.
        assertTrue(matcher.match("Random.Int1"));
        matcher.setInclude(Arrays.asList("Random", "Bucket"));
        matcher.setExclude(Collections.singletonList("Int"));
        assertTrue(matcher.match("Bucket.Real4"));
        // Random.Int1 passes the include list but is dropped by the exclude entry Int; Saw.Real4
        // fails the include list.
        assertFalse(matcher.match("Random.Int1"));
        assertFalse(matcher.match("Saw.Real4"));
    }

    @Test
    void regexComesFirstAndABadOneFiltersNothing() {
        matcher.setExclude(Collections.singletonList("Int"));
        matcher.setRegex("Random\\..*");
        // A regex that is set decides alone: Random.Int1 matches despite the exclude, and an
        // invalid regex such as [ lets every name through.
        assertTrue(matcher.match("Random.Int1"));
        assertFalse(matcher.match("Saw.Real4"));
        matcher.setRegex("[");
        assertTrue(matcher.match("Saw.Real4"));
    }
}

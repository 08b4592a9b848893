/*
 * Checks Arguments.parseArgumentTokens with a and p as value-taking options. getArguments returns
 * each option letter in turn and -1 at the end. getStringParameter gives the value read for the
 * last option returned.
 */
package com.obbenor.woodstock.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ArgumentsTest {

    private static Arguments parse(String... args) {
        Arguments a = new Arguments();
        a.parseArgumentTokens(args, new char[] {'a', 'p'});
        return a;
    }

    @Test
    void optionsTakeTheirValues() {
        Arguments a = parse("-a", "create", "-p", "file");
        assertEquals('a', a.getArguments());
        assertEquals("create", a.getStringParameter());
        assertEquals('p', a.getArguments());
        assertEquals("file", a.getStringParameter());
        assertEquals(-1, a.getArguments());
    }

    @Test
    void anUnknownOptionIsReturnedWithoutValue() {
        // x is not a value-taking option, so its parameter is null and the next token -a is still
        // read as an option.
        Arguments a = parse("-x", "-a", "list");
        assertEquals('x', a.getArguments());
        assertNull(a.getStringParameter());
        assertEquals('a', a.getArguments());
    }
}

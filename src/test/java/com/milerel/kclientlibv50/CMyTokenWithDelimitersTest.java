/*
 * Checks that CMyTokenWithDelimiters splits on ';'. An empty field between or after delimiters
 * comes out as an empty token, and single-quoted text stays whole with its quotes. Once the group
 * marks are set, bracketed text also stays whole with its brackets, and an unclosed group runs to
 * the end of the input.
 */
package com.milerel.kclientlibv50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The token parser that ActivateEvents reads its list through. */
public class CMyTokenWithDelimitersTest {
	static List<String> tokens(CMyTokenWithDelimiters tokenizer) {
		List<String> list = new ArrayList<String>();
		tokenizer.setDelimiter(";");
		while (tokenizer.hasMoreTokens())
			list.add(tokenizer.nextToken());
		return list;
	}

	/**
	 * The timeout fails the test rather than letting it hang if a case sends the tokenizer into an
	 * endless loop.
	 */
	@Test(timeout = 10000)
	public void tokenizerKeepsQuotedAndGroupedTokensWhole() {
		assertEquals(Arrays.asList("X1", "X6", "X18"), tokens(new CMyTokenWithDelimiters("X1;X6;X18")));
		assertEquals(Arrays.asList("a", "", "b", ""), tokens(new CMyTokenWithDelimiters("a;;b;")));
		assertEquals(Arrays.asList("a", "'b;c'", "d"), tokens(new CMyTokenWithDelimiters("a;'b;c';d")));
		assertEquals(Arrays.asList("a", "'b;c'"), tokens(new CMyTokenWithDelimiters("a;'b;c'")));
		CMyTokenWithDelimiters grouped = new CMyTokenWithDelimiters("(a;b;c);d");
		grouped.groupStart = "(";
		grouped.groupEnd = ")";
		assertEquals(Arrays.asList("(a;b;c)", "d"), tokens(grouped));
		CMyTokenWithDelimiters word = new CMyTokenWithDelimiters("word");
		// Even without setDelimiter, a single word comes back whole and no token is left
		// afterwards.
		assertEquals("word", word.nextToken());
		assertFalse(word.hasMoreTokens());
		CMyTokenWithDelimiters unclosed = new CMyTokenWithDelimiters("(a;b");
		unclosed.groupStart = "(";
		unclosed.groupEnd = ")";
		assertEquals(Arrays.asList("(a;b"), tokens(unclosed));
	}
}

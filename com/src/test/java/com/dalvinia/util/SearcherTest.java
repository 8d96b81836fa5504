/*
 * Tests of Searcher.locateNext, which is expected to return the index of the first match of the
 * key between the start and end offsets. The tests cover a multibyte UTF-8 key, a key containing
 * byte 127, and case-sensitive versus case-insensitive search.
 */
package com.dalvinia.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Searching bytes for a key, such as a UTF-8 text with accented letters.
 */
public class SearcherTest
{
    @Test
    public void aUtf8KeyWithAccentedLettersIsFound()
    {
        byte[] key = "café=1".getBytes(StandardCharsets.UTF_8);
        byte[] document = "menu=café=2&item=café=1&end".getBytes(StandardCharsets.UTF_8);

        Searcher searcher = new Searcher(key);
        // The first "café=2" does not match. The offset of the match is "menu=" (5 bytes) + "café"
        // (5 bytes, since é takes two in UTF-8) + "=2&" (3 bytes) + "item=" (5 bytes) = 18.
        assertEquals(18, searcher.locateNext(document, 0, document.length));
    }

    @Test
    public void aKeyWithTheDeleteByteIsFound()
    {
        byte[] key = {'a', 127, 'b'};
        byte[] document = {'x', 'a', 127, 'b'};

        assertEquals(1, new Searcher(key).locateNext(document, 0, document.length));
    }

    @Test
    public void onlyACaseInsensitiveSearchMatchesTextInAnotherCase()
    {
        byte[] document = "id=1&ID=2".getBytes(StandardCharsets.US_ASCII);

        // The single-argument constructor searches case-sensitively, so "id=" at 0 is skipped and
        // "ID=" at 5 is found.
        assertEquals(5, new Searcher("ID=").locateNext(document, 0, document.length));
        assertEquals(5, new Searcher("iD=", false).locateNext(document, 5, document.length));
    }

    @Test
    public void aCaseInsensitiveKeyStartingWithACapitalFindsLowercaseText()
    {
        byte[] document = "x=1&id=2".getBytes(StandardCharsets.US_ASCII);

        // "x=1&" is 4 bytes, so the lowercase "id=" starts at index 4.
        assertEquals(4, new Searcher("Id=", false).locateNext(document, 0, document.length));
    }
}

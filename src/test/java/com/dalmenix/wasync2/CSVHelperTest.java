/*
 * Tests CSVHelper by writing cells with formatCell and reading them back with the header and row
 * readers, and checks quoting, missing columns and record counts.
 */
package com.dalmenix.wasync2;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CSVHelperTest {

    private static BufferedInputStream in(String s) {
        return new BufferedInputStream(new ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    @Test
    public void writtenCellsReadBackThroughTheHeader() throws Exception {
        // utf8CSVHeader must handle the leading byte order mark and the CRLF header line. The note
        // cell holds a quote, a comma and a newline, so it survives only if formatCell quotes it.
        String csv = "\ufeffname,note\r\n" + CSVHelper.formatCell("Zo\u00eb") + "," + CSVHelper.formatCell("a\"b,c\nd") + "\n";
        BufferedInputStream s = in(csv);
        HashMap<String, Integer> header = new HashMap<String, Integer>();
        assertTrue(CSVHelper.utf8CSVHeader(header, s));
        ArrayList<String> row = new ArrayList<String>();
        assertTrue(CSVHelper.utf8CSVRow(row, s, false));
        assertEquals("Zo\u00eb", CSVHelper.getCell(header, row, "name", "?"));
        assertEquals("a\"b,c\nd", CSVHelper.getCell(header, row, "note", "?"));
        // A column that is not in the header yields the given default.
        assertEquals("?", CSVHelper.getCell(header, row, "age", "?"));
        // Two records: the header plus one row, even though the note spans two physical lines.
        assertEquals(2, CSVHelper.totalRecords(in(csv)));
    }

    @Test
    public void cellFormattingAndRowEdges() throws Exception {
        assertEquals("plain", CSVHelper.formatCell("plain"));
        assertEquals("", CSVHelper.formatCell(null));
        assertEquals("\"a\"\"b,c\"", CSVHelper.formatCell("a\"b,c"));
        ArrayList<String> row = new ArrayList<String>();
        // A quoted part followed by more text joins into one cell, yz. The call returns false when
        // the input runs out without a line break.
        assertFalse(CSVHelper.utf8CSVRow(row, in("x,\"y\"z"), true));
        assertEquals(Arrays.asList("x", "yz"), row);
        row.clear();
        // Even empty input gives one empty cell.
        assertFalse(CSVHelper.utf8CSVRow(row, in(""), true));
        assertEquals(Arrays.asList(""), row);
        // With no newline after b, the count is 1, so the last unterminated line is not counted.
        assertEquals(1, CSVHelper.totalRecords(in("a\nb")));
    }
}

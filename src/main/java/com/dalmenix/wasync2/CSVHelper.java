package com.dalmenix.wasync2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper for utf-8 csv format
 * 
 *
 */
public final class CSVHelper 
{		
  /**
   * format cell in CSV
   * @param elem
   * @return
   */
  public
  static
  String formatCell(String elem)
  {
    // Quotes are doubled, and the cell is wrapped in quotes if it holds a quote, comma or \n. For
    // example, a"b,c becomes "a""b,c". A null cell gives "".
    boolean special = false;
    StringBuilder v = new StringBuilder();
    if(elem != null) {
      for(char c : elem.toCharArray()){
        if(c == '\"') {
          special = true;
          v.append('\"');
        } else if(c == ',') {
          special = true;
        } else if(c == '\n') {
          special = true;
        }
        v.append(c);
      }
      if(special) {
        v.insert(0, '\"');
        v.append('\"');
      }
    }
    return v.toString();
  }
    
  /**
   * get total record count
   * @param stream
   * @return
   * @throws IOException
   */
  public
  static
  long totalRecords(BufferedInputStream stream)
  throws IOException
  {
    // Counts \n outside quotes, so a last row with no trailing \n is not counted. A doubled quote
    // toggles twice and leaves the state unchanged.
    long count = 0;
    boolean quoted = false;
    int r;
    
    while((r = stream.read()) != -1) {
      char c = (char)r;
      if(c == '"') quoted = !quoted;
      // encoutered newline char \n and quoted == false => 1 new row read! 
      else if(c == '\n' && !quoted) count++;
    }
    return count;
  }
  
  /**
   * parse a row in utf-8 csv file
   * @param output
   * @param stream  contain utf-8 encoded chars
   * @param startRow whether try to skip utf bom(\ufeff) char sequence 
   * @return true if more rows to read, false eof
   * @throws IOException
   */
  public
  static
  boolean utf8CSVRow(ArrayList<String> output, BufferedInputStream stream, boolean startRow)
  throws IOException
  {
    boolean quoteSeen = false, quoted = false, closeQuotedNext = false;
    ByteArrayOutputStream column = new ByteArrayOutputStream();
    int bomleft = 0;
    byte[] bomlefts = null;
    
    if(startRow) {
      bomlefts = new byte[3];
      // May return fewer than 3 bytes, or -1 on an empty stream. Then p < l fails and nothing is
      // replayed.
      bomleft = stream.read(bomlefts);
    }
    boolean hasBom = (
           bomlefts != null 
        && bomleft >= 3 
        && bomlefts[0] == (byte)0xef 
        && bomlefts[1] == (byte)0xbb
        && bomlefts[2] == (byte)0xbf
    );
    
    // bytes read for the bom check are parsed as data unless they are the bom
    int p = hasBom ? 3 : 0;
    
    int l = bomleft;
    while(true)
    {
      // Each byte passes through char and back through write, which keeps only the low 8 bits.
      // Multi-byte UTF-8 stays intact and is decoded once per cell.
      char c;
      if(p < l) {
        c = (char)bomlefts[p];
        p++;
      } else {
        int r = stream.read();
        if(r == -1) {
          // The open cell is still added, so an empty stream yields one empty cell.
          output.add(new String(column.toByteArray(), "utf-8"));
          return false;
        }
        c = (char)r;
      }
    
      // Only the first quote of a cell opens quoting, even mid-cell. Later quotes in that cell are
      // kept as literal chars.
      if('"' == c && !quoteSeen){
        quoteSeen = true;
        quoted = true;
        continue;
      } else if(quoted){
        if('"' == c) {
          if(closeQuotedNext) {
            closeQuotedNext = false;
            column.write(c);   // "" => "
          } else {
            closeQuotedNext = true;
          }
          continue;
        } else if(closeQuotedNext) {
          // The char after a closing quote is handled below, so a comma or \n there still splits.
          quoted = closeQuotedNext = false;  // quoted part ends
        }
      } 
      
      if(',' == c && !quoted){
        output.add(new String(column.toByteArray(), "utf-8"));
        column = new ByteArrayOutputStream();
        quoteSeen = false;
      } else if('\r' == c && !quoted) {    // \r
        continue;
      } else if('\n' == c && !quoted) {    // \n
        output.add(new String(column.toByteArray(), "utf-8"));
        return true;
      } else {
        column.write(c);
      }
    }
  }

  /**
   * parse utf-8 csv header line
   * @param output
   * @param stream
   * @return
   * @throws IOException
   */
  public
  static
  boolean utf8CSVHeader(HashMap<String, Integer> output, BufferedInputStream stream)
  throws IOException
  {
    ArrayList<String> row = new ArrayList<String>(); 
    // Returns false if the header is the last line, but output is filled anyway.
    if(!CSVHelper.utf8CSVRow(row, stream, true)) return false; // no more
    // For duplicate names, the last column wins.
    int col = 0;
    for(String cell : row) 
      output.put(cell, col++);
    
    return true;
  }
  
  /**
   * get the cell of a row by its header name
   * @param header
   * @param row
   * @param sp
   * @param def
   * @return
   */
  public
  static
  String getCell(
      HashMap<String, Integer> header, 
      ArrayList<String> row, 
      String sp, 
      String def
  )
  {
    if(header != null && row != null && sp != null) {
      if(header.containsKey(sp) ) {
        int index = header.get(sp);
        if(index >= 0 && index < row.size()) return row.get(index);
      }
    }
    return def;
  }
}

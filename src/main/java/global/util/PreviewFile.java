/*
 * Builds plain-text and HTML previews of delimited text files and guesses each file's delimiter
 * and quote style from its first lines. Each preview opens a Scanner through createScanner, falls
 * back to emptyScan when the scanner yields no line, escapes text through escapeHtml or highlight,
 * and closes the scanner after its try block. When showStrange is set, lines holding characters
 * other than letters, digits, space and ASCII punctuation are found by chaining parse2 over two
 * filter patterns, and up to three such lines are shown even outside the requested window.
 * Failures come back as "Error: ..." text rather than being thrown.
 */
package global.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreviewFile {

	/**
	 * Uses the platform default charset when encoding is empty and the named charset otherwise.
	 * The caller owns the returned Scanner and must close it, which also closes the underlying
	 * reader.
	 */
	public static Scanner createScanner(String filepath, String encoding) throws Exception {
		File f = new File(filepath);
		InputStream in = new FileInputStream(f);
		Reader reader = Util.strEmpty(encoding) ? new InputStreamReader(in) : new InputStreamReader(in, encoding);
		return new Scanner(reader);
	}
	
	/**
	 * Also writes the file's byte length to fSize[0] and, if fSize has a second slot, the width of
	 * the first line ending to fSize[1]. A second reader scans to the first '\n' or '\r' and peeks
	 * one character, so "\r\n" gives 2 and anything else gives 1. Example: the file "a,b\r\nc"
	 * yields {6, 2}. fSize must have at least one slot.
	 */
	public static Scanner createScanner(String filepath, String encoding, double[] fSize) throws Exception {
		File f = new File(filepath);
		InputStream in = new FileInputStream(f);
		Reader reader = Util.strEmpty(encoding) ? new InputStreamReader(in) : new InputStreamReader(in, encoding);
		Scanner scanner = new Scanner(reader);
		
		fSize[0] = f.length();
		if(fSize.length > 1) {
			InputStream in2 = new FileInputStream(f);
			Reader reader2 = Util.strEmpty(encoding) ? new InputStreamReader(in2) : new InputStreamReader(in2, encoding);
			
			// ch keeps the last character read, so with no line break at all the peek hits end of
			// stream and sizeEOL stays 1.
			int r; char ch = ' ';int sizeEOL=1;
			while( (r=reader2.read()) != -1) {
				ch = (char)r;
				if(ch=='\n' || ch=='\r') break;
			}
			if( (r=reader2.read()) != -1) {
				char ch2  = (char)r;
				if(ch == '\r' && ch2=='\n') sizeEOL=2;
			}
			
			fSize[1] = sizeEOL;
			reader2.close();
			in2.close();
		}
		return scanner;
	}
	
	/**
	 * Reads with FileReader's default charset, not the given encoding. The count is checked after
	 * a line is appended, so up to six escaped lines follow the message.
	 */
	public static String emptyScan(String filepath, String encoding) throws Exception {
		 String str = "Cannot read file"; 
		 str += Util.strEmpty(encoding) ? " with no specified encoding" : " with encoding " + encoding;
		 str += ". The file looks like below: ";
		 
		 BufferedReader br = null;
		 FileReader fr = null;
		 try {
			int lineCount = 0;
			int nRecords = 5;
			String line;
		  	fr = new FileReader(filepath);
			br = new BufferedReader(fr);
			
			while((line = br.readLine()) != null) {
				lineCount++;
				str += "\n" + escapeHtml(line);
				if( lineCount > nRecords) break;
			}
		 } catch(Exception e) {
			 // best effort only; return whatever was read
		 }
		 
		 if(br!=null) br.close();
		 if(fr!=null) fr.close();
		 return str;
	}
	
	// regex matching one field of a line split by the delimiter d
	public static String csvPattern(String d) {
		// Each character of d goes into a character class, so d acts as a set of single-character
		// delimiters. Group 1 holds a quoted field and group 2 an unquoted one.
		return "\"([^\"]|\"\"*)\"|(?<=["+d+"]|^)([^"+d+"]*)(?:["+d+"]|$)";
	} 
	
	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped again.
	 */
	private static String escapeHtml(String s) {
		if(s == null) return s;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Escapes first, then wraps every occurrence of each character of c. Example: highlight("é,a",
	 * "é") gives "<span class=\"h\">é</span>,a".
	 */
	public static String highlight(String csvLine, String c) {
		if(Util.strEmpty(c)) return escapeHtml(csvLine);
		
		if(c.length() > 20) c = c.substring(0,20); // limit to 20 strange chars
		
		csvLine = escapeHtml(csvLine);
		for(char c0: c.toCharArray()) {
			csvLine = csvLine.replace(c0 + "", "<span class=\"h\">" + c0 + "</span>");
		}
		return csvLine;
	}

	/**
	 * Takes group 1 of each match, or group 2 when group 1 is absent. It strips one surrounding
	 * quote from each end and turns "" into ". Null groups become empty strings. Returns null when
	 * nothing matches or when the matcher cannot be built, as with a null line.
	 */
	public static String[] parseXXX(String csvLine, Pattern csvPattern)
	{
		ArrayList<String> allMatches = new ArrayList<String>();
		Matcher matcher;
		try 
		{
			matcher = csvPattern.matcher(csvLine);
		} 
		catch(Exception e) 
		{
			System.out.println("ERROR : " + e.toString() + " " + csvLine);
			return null;
		}
		String match = "";
		if (matcher != null) 
		{
			while (matcher.find()) 
			{
				match = matcher.group(1);
				if ( null == match && matcher.groupCount() > 1 ) 
				{
					match = matcher.group(2);
				}
				if ( null == match ) 
				{
					match = "";
				}else{
					if(match.startsWith("\"")) match = match.substring(1);
					if(match.endsWith("\"")) match = match.substring(0, match.length() - 1);
					match = match.replace("\"\"", "\"");
				}
				allMatches.add(match);
			}
		}
		int size = allMatches.size();
		return (size > 0) ? allMatches.toArray(new String[size]) : null;
	}
	
	/**
	 * Uses the double quote as the default quote character.
	 */
	public static String[] parse(String header, String delimiter) throws Exception {
		return parse(header, delimiter, "\"");
	}
	
	/**
	 * Walks the trimmed line one character at a time, so only single-character delimiter and quote
	 * strings can ever match. A quote opens a field only at index 0 or 1 or right after a
	 * delimiter. Elsewhere an unopened quote is kept as text. Trace for a,"b,""c""",d with ",":
	 * the output is a, b,"c" and d. Trimming also drops the spaces at the ends of the first and
	 * last fields.
	 */
	public static String[] parse(String header, String delimiter, String quote) throws Exception {
		ArrayList<String> allMatches = new ArrayList<String>();
		final String[] csv = header.trim().split("");
		String str = "";
		
		boolean quotePair = false;
		int l = csv.length;
		for(int i=0; i<l; i++) {
			// A skipped empty first element means the element at index 1 holds the first
			// character, which is why a quote at i<=1 may open a field.
			if(i==0 && Util.strEmpty(csv[i])) continue; 

			String c = csv[i]; // try to get if we are in quote pair
			if( quotePair == false && c.equals(quote) && (i<=1 || i>0 && csv[i-1].equals(delimiter))) {
				quotePair = true;
			} else if (quotePair == false && c.equals(delimiter)) {
				allMatches.add(str); str = "";
			} else if (quotePair == true && c.equals(quote)) {
				if(i+1<l) {
					if(csv[i+1].equals(quote)) { // this is a "": an escaped quote
						str += c; i++; quotePair = true;
					} else if (csv[i+1].equals(delimiter)) {
						quotePair = false; continue; // the delimiter is handled in the next iteration
					} else {
						// A closing quote must be followed by a second quote or by the delimiter;
						// anything else rejects the line.
						throw new Exception("Invalid csvLine, quote(\") is not paired up properly"); 
					}					
				} else {
					break;
				}
			} else {
				str += c;
			}
		}
		// The last field is added after the loop, so the result always has at least one element.
		// Empty input gives a single empty string.
		allMatches.add(str);

		int size = allMatches.size();
		return (size > 0) ? allMatches.toArray(new String[size]) : null;
	}

	/**
	 * Concatenates every whole match in order. With a one-character class this works as a filter:
	 * "a,b" with specialPattern gives ",".
	 */
	public static String parse2(String csvLine, Pattern csvPattern)
	{
		String allMatches = "";
		Matcher matcher;
		try 
		{
			matcher = csvPattern.matcher(csvLine);
		} 
		catch(Exception e) 
		{
			System.out.println("ERROR : " + e.toString() + " " + csvLine);
			return "";
		}
		 
		if (matcher != null) 
		{
			while (matcher.find()) 
			{
				allMatches += matcher.group();
			}
		}
		else return "";

		return allMatches;
	}
	
	/**
	 * Defaults to startLine 1.
	 */
	public static String previewFile(String filepath, String encoding, String lb, int nRecords) {
		return previewFile(filepath, encoding, lb, nRecords, 1);
	}
	
	/**
	 * Defaults to showStrange off.
	 */
	public static String previewFile(String filepath, String encoding, String lb, int nRecords, int startLine) {
		return previewFile(filepath, encoding, lb, nRecords, startLine, false);
	}
	
	/**
	 * Defaults to showing line numbers.
	 */
	public static String previewFile(String filepath, String encoding, String lb, int nRecords, int startLine, boolean showStrange) {
		return previewFile(filepath, encoding, lb, nRecords, startLine, showStrange, true);
	}
	public static String previewFile(String filepath, String encoding, String lb, int nRecords, int startLine, boolean showStrange, boolean show_line_num) {
		String msg = "";
		Scanner sc = null;
		
		nRecords += startLine ; // if start from min line 1000, then need to read till 1000 and see the strange line;
		// With showStrange, up to three strange lines are searched for, even past the window.
		int maxStrange = showStrange? 3: 0;
		
		try {
			String str = "";
			sc = createScanner(filepath, encoding);
			if(!sc.hasNextLine()) {sc.close(); return emptyScan(filepath, encoding);}
			
			int lineCount = 0;
			int strangeCount = 0; // strange lines found so far
			String special="", strange="";
			Pattern specialPattern = Pattern.compile("[^A-Za-z0-9 ]"); // to find special char.
			// After parse2 with specialPattern keeps everything but letters, digits and space, this pass
			// drops ASCII punctuation. Example: "a,b\té" gives special ",\té", then strange "\té", trimmed
			// to "é".
			Pattern strangePattern = Pattern.compile("[^!\"#$%&'()*+,./:;<=>?@\\\\^_`{|}~-]"); // keeps chars that are not ASCII punctuation
			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				lineCount++;
				if( lineCount<startLine) {
					continue;
				} 
				
				if( showStrange ) {
					special = parse2(line, specialPattern);
					strange="";
					if( !Util.strEmpty(special)) {
						// '[' and ']' are not in strangePattern's class, so they are stripped here to keep
						// them from counting as strange.
						strange = parse2(special, strangePattern).trim().replace("]", "").replace("[","");
					}
					if( !Util.strEmpty(strange)) {
						// Logs the line number, its special characters and its strange characters
						// to standard output.
						System.out.println("" + lineCount + ": " + special + " ; s3=" + strange);
						strangeCount += 1;
						if(strangeCount>=maxStrange) showStrange=false; // up to maxStrange strange lines. 
					}					
				}
				
				boolean flag = false;
				if(Util.strEmpty(strange)) {
					// An ordinary line is shown only inside the window, and lines before startLine
					// never reach this point.
					flag = lineCount <= nRecords;
				} else { // strange lines we show anyway
					flag = true;
				}
				
				if(flag) {
					str += (show_line_num? ("" + lineCount + ": ") : "") + highlight(line, strange) + lb;
				}

				// Stops once past nRecords after the strange-line search has ended (at most maxStrange
				// strange lines), or after 1,000,000 lines in any case.
				if( (( lineCount > nRecords) && !(showStrange) )|| lineCount>1000000) {
					break;
				}
			}
			if(sc.ioException()!=null) {throw(sc.ioException());} // rethrow any I/O error swallowed by the scanner

			msg = str;
		} catch (Exception e) {
			System.out.println("previewFile Error, " + e);
			e.printStackTrace();
			msg = "Error: " + e.toString();
		}
		// Closing here instead of inside the try block lets both the success and the error path
		// release the file.
		if(sc != null) sc.close();
		return msg;
	}

	public static String previewFileBottom(String filepath, String encoding, String lb, int nRecords, boolean show_line_num) {
		String msg = "";
		Scanner sc = null;
		
		ArrayList<String> content = new ArrayList<String>();
		try {
			sc = createScanner(filepath, encoding);
			if(!sc.hasNextLine()) {sc.close(); return emptyScan(filepath, encoding);}
			
			int lineCount = 0;
			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				lineCount++;
				
				content.add((show_line_num? ("" + lineCount + ": ") : "") + escapeHtml(line));
				if(content.size()>nRecords) content.remove(0);
				
				if( (lineCount>1000000) ) break;
			}
			if(sc.ioException()!=null) {throw(sc.ioException());} // rethrow any I/O error swallowed by the scanner

		} catch (Exception e) {
			System.out.println("previewFileBottom Error, " + e);
			e.printStackTrace();
			msg = "Error: " + e.toString();
		}
		if(sc != null) sc.close();
		// msg is non-empty only when an exception was caught.
		if(!Util.strEmpty(msg)) return msg;
		
		String str="";
		for(String s: content) {
			str += s + lb;
		}
		return str;
	}

	/**
	 * Defaults to startLine 1.
	 */
	public static String previewFileTable(String filepath, String encoding, String delimitor, int nRecords) {
		return previewFileTable(filepath, encoding, delimitor, nRecords, 1);
	}
	
	/**
	 * Defaults to showStrange off.
	 */
	public static String previewFileTable(String filepath, String encoding, String delimitor, int nRecords, int startLine) {
		return previewFileTable(filepath, encoding, delimitor, nRecords, startLine, false);
	}
	
	public static String previewFileTable(String filepath, String encoding, String delimitor, int nRecords, int startLine, boolean showStrange) {
		String msg = "";
		Scanner sc = null;
		
		nRecords += startLine;
		int maxStrange = showStrange? 3: 0;
		try {
			sc = createScanner(filepath, encoding);
			if(!sc.hasNextLine()) {sc.close(); return emptyScan(filepath, encoding);}
			String html= "<table class=\"previewTable\" cellspacing=\"2\" cellpadding=\"2\">";
			String special="", strange="";
			
			int lineCount = 0; 
			int strangeCount = 0;
			Pattern specialPattern = Pattern.compile("[^A-Za-z0-9 ]"); // to find special char.
			// Unlike the pattern in previewFile, this class leaves out the backslash, so a
			// backslash counts as strange here. Brackets are also not stripped afterwards.
			Pattern strangePattern = Pattern.compile("[^!\"#$%&'()*+,./:;<=>?@\\^_`{|}~-]"); // keeps chars that are not ASCII punctuation
			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				lineCount++;
				String[] csvline = parse(line, delimitor);
				
				if( showStrange ) {
					special = parse2(line, specialPattern);
					strange="";
					if( !Util.strEmpty(special)) {
						strange = parse2(special, strangePattern).trim();
					}
					if( !Util.strEmpty(strange)) {
						strangeCount += 1;
						if(strangeCount>=maxStrange) showStrange=false; // up to maxStrange strange lines. 
					}					
				}
				
				boolean flag = false;
				// Lines before startLine stay hidden unless they are strange.
				if( lineCount >= startLine) flag = true;
				if(Util.strEmpty(strange)) {
					flag = flag && lineCount <= nRecords;
				} else { // strange lines we show anyway
					flag = true;
				}
				
				if(flag) {
					html += "\n<tr>";
					html += "\n<td>" + lineCount + "</td>";
					if(csvline != null) {
						for(String s: csvline) {
							html += "<td>" + highlight(s, strange) + "</td>";
						}
					}
					else html += "\n<td>Invalid line</td>";
					html += "\n</tr>";
				}
				
				if( ((lineCount>nRecords) && !showStrange) || lineCount>1000000) break;
			}
			if(sc.ioException()!=null) {throw(sc.ioException());} // rethrow any I/O error swallowed by the scanner

			html +=  "\n</table>";
			
			msg = html;
		} catch (Exception e) {
			System.out.println("previewFileTable Error, " + e);
			e.printStackTrace();
			msg = "Error: " + e.toString();
		}
		if(sc != null) sc.close();
		return msg;
	}

	/**
	 * Returns the first line unescaped, emptyScan's message when there is no line, or error text.
	 */
	public static String getHeader(String filepath, String encoding) {
		String msg = "";
		Scanner sc = null;
		try {
			sc = createScanner(filepath, encoding);
			if(!sc.hasNextLine()) {sc.close(); return emptyScan(filepath, encoding);}
			String line = sc.nextLine();
			msg = (line==null)? "" : line;
		} catch (Exception e) {
			System.out.println("getHeader Error," + e);
			msg = "Error: " + e.toString();
		}
		if(sc != null) sc.close();
		return msg;		
	}
	
	/**
	 * Counts each candidate by the length lost when it is removed from the header. A tie keeps the
	 * earlier candidate, and a header with no candidate gives ",". Example: "a|b|c,d" gives "|".
	 */
	public static String getDelimitor(String filepath, String encoding) {
		String header = getHeader(filepath, encoding);
		int l = header.length();
		
		// pick the candidate occurring most often in the header
		String[] delimitor = {",","|","\t",";"};
		String d = delimitor[0]; int max = -1;
		for(String dd: delimitor) {
			int dl = l - header.replace(dd,"").length();
			if(dl > max) {d = dd; max = dl;}
		}
		return d;
	}
	
	public static String getQuote(String filepath, String encoding) {
		String content = previewFile(filepath, encoding, "\n", 5, 1, false, false);
		int l = content.length() - content.replace("\"","").length();
		if(l>0 && l%2==0) return "DOUBLE_QUOTE";
		
		l = content.length() - content.replace("'","").length();
		if(l>0 && l%2==0) return "SINGLE_QUOTE";
		
		return "NO_QUOTE";
	}
	
	/**
	 * Only DECIMAL and INTEGER are checked, both by the same number test; any other type name
	 * passes.
	 */
	public static boolean validateStr(String val, String column_type) {
		if(column_type.equals("CHARACTER")) {
			return true;
		} else if(column_type.equals("DECIMAL")) {
			return Util.isNumber(val, true);
		} else if(column_type.equals("INTEGER")) {
			return Util.isNumber(val, true);
		} else {
			return true;
		}
	}
	
	/**
	 * Replaces each "#col#" token with the matched_value entry at the same index. Example:
	 * "#A#-#B#" with columns {A,B} and values {1,2} gives "1-2". Later columns also apply to text
	 * that earlier values inserted.
	 */
	public static String getDefaultValue(String value_when_null, String[] tripps_column, String[] matched_value) {
		int ind = 0;
		for(String col:tripps_column) {
			if(value_when_null.contains("#"+col+"#")) {
				value_when_null = value_when_null.replace("#"+col+"#", matched_value[ind]);
			}
			ind++;
		}
		return value_when_null;
	}
	
}

/*
 * Static helpers shared across the program for parsing text into numbers, quoting strings and
 * building HTML fragments, date arithmetic and formatting, stack-trace and file logging, listing
 * folders into DataTable rows, and sending mail. The numeric parsers go through checkNumberFormat,
 * which strips the locale's grouping and decimal characters (found by thousandSep and
 * decimalPoint) and turns a trailing K, M or B into a multiplier. The defaulting overloads of
 * atoi, atol and atod wrap the plain ones and return the default on null, empty or unparsable
 * input. Apart from the public HELP_DESK string, no field holds state between calls. Logging
 * appends to a daily file under a folder that logAppFolder creates on demand.
 */
package global.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.postgresql.util.PGInterval;

/*
    Common methods to format and compute values
 */
public class Util {
    /**
     * Public and not final, so any code can reassign this text at run time.
     */
    public static String HELP_DESK = "help desk support.team@helpdesk.example";
    
    /**
     * Prints to standard output with the current time of day as hours:minutes:seconds plus
     * milliseconds in front.
     */
    public static void tempMsg(String msg){
        System.out.println(String.format("%1$tH:%1$tM:%1$tS %1$tL", new Date()) + ": " + msg);
    }

    /**
     * Treats every OS that is not Windows as Unix, so a Mac also counts as Unix here.
     */
    public static boolean isUnix(){
        String os = System.getProperty("os.name").toLowerCase();
        return isUnix(os);
    }
    
    /**
     * Expects a lower-case name, because isWin(String) looks for the lower-case substring "win".
     */
    public static boolean isUnix(String os){
        return !isWin(os); 
    }
    
    public static boolean isWin(){
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("win") >= 0) return true;
        return false;
    }

    /**
     * The match is case-sensitive, so callers lower-case the name first, as the no-argument
     * overload does.
     */
    public static boolean isWin(String os){
        if (os.indexOf("win") >= 0) return true;
        return false;
    }
    
    public static boolean isMac(String os){
        if (os.indexOf("mac") >= 0) return true;
        return false;
    }

    public static String fileSeparator(){
        return System.getProperty("file.separator");
    }
    
    /**
     * A folder path that already uses forward slashes keeps them: "C:/data" gives "/" even on
     * Windows; otherwise the platform separator is used.
     */
    public static String fileSeparator(String folder){
        if (folder.indexOf("/")>=0) return "/";
        return fileSeparator();
    }
    
    public static String lineSeparator(){
        return System.getProperty("line.separator");
    }
    
    /**
     * Formats 1111 with grouping in the default locale and deletes the digits, leaving only the
     * separator: "1,111" gives ",".
     */
    public static String thousandSep(){
        return String.format("%,d", 1111).replace("1", "");
    }
    
    /**
     * Same trick for the decimal mark: "1.1" gives "."; a locale with a decimal comma gives ",".
     */
    public static String decimalPoint(){
        return String.format("%.1f", 1.1).replace("1", "");
    }
    
    /**
     * spend must be a floating-point or BigDecimal value for %.2f. For example, 12.5 gives
     * "12.50", and 12.0 gives "12.00", which is cut to "12". Only the literal ".00" ending is
     * trimmed.
     */
    public static String shortMoney(Object spend){
        String s = String.format("%.2f", spend);
        if (s.endsWith(".00")) s = s.substring(0, s.length() -3);
        return s;
    }
    
    /**
     * Normalises num to plain Java number syntax and writes the suffix multiplier into m[0]. For
     * example, "1,500K" loses the comma to give "1500K"; the K sets m[0] to 1000 and "1500" is
     * returned. Text that is empty after stripping returns at once and leaves m[0] unchanged.
     */
    public static String checkNumberFormat(String num, int[] m){
        num = num.replace(thousandSep(), "").replace(decimalPoint(), ".");
        
        int l = num.length();
        if (l<1) return num;

        // Only the last character is checked for a suffix, with case ignored, so "2m" and "2M"
        // both mean millions.
        String s = num.substring(l-1);
        
        if (s.equalsIgnoreCase("K")) m[0] = 1000;
        else if (s.equalsIgnoreCase("M")) m[0] = 1000000;
        else if (s.equalsIgnoreCase("B")) m[0] = 1000000000;
        else {
            // No suffix means no scaling, and the text is returned whole for Double.valueOf to
            // parse.
            m[0] = 1;
            return num;
        }
        
        return num.substring(0, l-1);
    }

    /**
     * Any text other than a case-insensitive "true" gives false, as Boolean.valueOf does.
     */
    public static boolean atob(Object s) {
        if (s==null) return false;
        return Boolean.valueOf(s.toString());
    }

    /**
     * Parses through double and truncates before applying the multiplier. For example, "2.7" gives
     * 2 and "2.5M" gives 2 * 1000000 = 2000000. The product is int arithmetic, so "3B" wraps to
     * -1294967296. Text that does not parse throws NumberFormatException.
     */
    public static int atoi(Object s) {
        if (s==null) return 0;
        if (strEmpty(s.toString())) return 0;
        int[] m = new int[1];
        int num = Double.valueOf(checkNumberFormat(s.toString(), m)).intValue();
        return num * m[0];
    }

    /**
     * The long result times the int multiplier is long arithmetic, so "3B" gives 3000000000
     * without wrapping. The fraction is still truncated before scaling.
     */
    public static long atol(Object s) {
        if (s==null) return 0;
        if (strEmpty(s.toString())) return 0;
        int[] m = new int[1];
        long num = Double.valueOf(checkNumberFormat(s.toString(), m)).longValue();
        return num * m[0];
    }

    /**
     * Keeps the fraction through scaling: "2.5M" gives 2500000.0.
     */
    public static double atod(Object s) {
        if (s==null) return 0;
        if (strEmpty(s.toString())) return 0;
        int[] m = new int[1];
        double num = Double.valueOf(checkNumberFormat(s.toString(), m));
        return num * m[0];
    }

    /**
     * Catches the NumberFormatException that atoi throws on text such as "abc" and returns def
     * instead. Null and empty input also give def, not 0.
     */
    public static int atoi(Object s, int def){
        try {
            if (s==null) return def;
            if (strEmpty(s.toString())) return def;
            return atoi(s);
        }
        catch(Exception e){
            return def;
        }
    }

    public static long atol(Object s, long def){
        try {
            if (s==null) return def;
            if (strEmpty(s.toString())) return def;
            return atol(s);
        }
        catch(Exception e){
            return def;
        }
    }

    public static double atod(Object s, double def){
        try {
            if (s==null) return def;
            if (strEmpty(s.toString())) return def;
            return atod(s);
        }
        catch(Exception e){
            return def;
        }
    }
    
    /**
     * %f prints six decimals, and the two rtrim calls then drop trailing zeros and a trailing dot.
     * For example, 2.5 goes "2.500000" → "2.5", and 3.0 goes "3.000000" → "3." → "3". d must be a
     * floating-point or BigDecimal value for %f.
     */
    public static String numStr(Object d){
        return rtrim(rtrim(String.format("%f", d), "0"), ".");
    }
    
    /**
     * Boxed Integers are unboxed directly, and other Number types are truncated through intValue.
     * Anything else is read as text through atoi, so "1.5K" gives 1000.
     */
    public static int ntoi(Object s) {
        if (s==null) return 0;
        if (s.getClass().isInstance(int.class) || (s instanceof Integer)) return (int) s;
        else if (s instanceof BigInteger) return ((BigInteger) s).intValue();
        else if (s instanceof BigDecimal) return ((BigDecimal) s).intValue();
        else if (s instanceof Number) return ((Number) s).intValue();
        else return atoi(s);
    }

    public static long ntol(Object s) {
        if (s==null) return 0;
        if (s.getClass().isInstance(long.class) || (s instanceof Long)) return (long) s;
        else if (s instanceof BigInteger) return ((BigInteger) s).longValue();
        else if (s instanceof BigDecimal) return ((BigDecimal) s).longValue();
        else if (s instanceof Number) return ((Number) s).longValue();
        else return atol(s);
    }

    /**
     * Converts in the same order as ntoi but keeps fractions; non-numeric objects go through atod.
     */
    public static double ntod(Object s) {
        if (s==null) return 0;
        if (s.getClass().isInstance(double.class) || (s instanceof Double)) return (double) s;
        else if (s instanceof BigDecimal) return ((BigDecimal) s).doubleValue();
        else if (s instanceof BigInteger) return ((BigInteger) s).doubleValue();
        else if (s instanceof Number) return ((Number) s).doubleValue();
        else return atod(s);
    }
    
    /**
     * On a bad pattern or a value the pattern cannot take, prints the problem and falls back to
     * the value's own toString.
     */
    public static String toString(String format, Object d){
        try {
            return String.format(format, d);
        }
        catch (Exception ex){
            System.out.println("Invalid format: " + format + ", data: " + d + ", type: " + d.getClass().getSimpleName());
            return d.toString();
        }
    }

    /**
     * Scales, rounds half up and scales back. For example, round(2.346, 2) gives 234.6 → 235 →
     * 2.35. Negative dig rounds to tens, hundreds and so on.
     */
    public static double round(double s, int dig){
        double d = Math.pow(10, dig);
        return Math.round(s*d)/d;
    }
    
    /**
     * Casts to String, so passing any other non-null type throws ClassCastException.
     */
    public static boolean strEmpty(Object s){
        return strEmpty((String) s);
    }    
    
    public static boolean strEmpty(String s){
        if (s==null) return true;
        if (s.length()<1) return true;
        return false;
    }

    /**
     * Empty or null text gives allow_empty instead of being parsed. Any other text counts as a
     * number when Double.parseDouble accepts it, which includes forms like "1e3" and "NaN".
     */
    public static boolean isNumber(String s, boolean allow_empty){
        if (strEmpty(s)) return allow_empty;
        try {
            Double.parseDouble(s);
            return true;
        } 
        catch(Exception e){
            return false; 
        }
    }
    
    /**
     * Upper-cases the first character and lower-cases the rest: "mcDONALD" gives "Mcdonald".
     */
    public static String capFirstLetter(String str){
        if (strEmpty(str)) return "";
        return str.substring(0,1).toUpperCase() + str.substring(1).toLowerCase();
    }
    
    /**
     * Capitalises each space-separated word: "hello WORLD" gives "Hello World". Runs of spaces are
     * kept, because the empty words between them come back as "" and still get a joining space. A
     * null str throws.
     */
    public static String initCap(String str){
        String s = "";
        String space = "";
        for (String word: str.split(" ")){
            s += space + capFirstLetter(word);
            space = " ";
        }
        
        return s;
    }
    
    /**
     * remove is a set of characters, not a suffix: each trailing character found anywhere in
     * remove is dropped. For example, rtrim("1.500", "0") gives "1.5", and rtrim("x..", ".") gives
     * "x".
     */
    public static String rtrim(String str, String remove){
        int index = str.length();
        while (index >0 && remove.contains(str.substring(index-1, index))){
            index--;
        }
        return str.substring(0, index);
    }

    /**
     * Prepends c until the string reaches length: lpad("7:", '0', 3) gives "07:". Strings already
     * that long or longer are returned unchanged.
     */
    public static String lpad(String str, char c, int length){
        int l = str.length();
        for (int i=0; i<length - l; i++) str = c + str;
        return str;
    }
    
    /**
     * The only toString overload here that accepts null, giving an empty string; with a non-empty
     * pattern the value goes through String.format.
     */
    public static String toString(Object d, String dataFormat){
        if (d==null) return "";
        if (!strEmpty(dataFormat)) return toString(dataFormat, d);
        return toString(d);
    }
    
    /**
     * PGInterval values get the compact duration layout below; any other object uses its own
     * toString, and null throws.
     */
    public static String toString(Object d){
        if (d instanceof PGInterval) return toString((PGInterval) d);
        else return d.toString();
    }
    
    /**
     * Builds text such as "1D 02:03:04.500" for 1 day, 2 hours, 3 minutes and 4.5 seconds. Only
     * the sign of the seconds field decides the leading minus, and each part is then printed as an
     * absolute value.
     */
    public static String toString(PGInterval interval){
        String s = (interval.getSeconds() < 0) ? "-" : "";
        boolean flag = false;
        // flag makes every smaller unit print once a larger one has. For example, 1 year with 0
        // months and 0 days gives "1Y 0M 0D ".
        if (flag || interval.getYears() != 0){
            s += Math.abs(interval.getYears()) + "Y ";
            flag = true;
        }
        if (flag || interval.getMonths() != 0){
            s += Math.abs(interval.getMonths()) + "M ";
            flag = true;
        }

        if (flag || interval.getDays() != 0){
            s += Math.abs(interval.getDays()) + "D ";
            flag = true;
        }
        
        // Hours and minutes are padded to two digits with their colon included, so 2 hours becomes
        // "2:", which is padded to "02:".
        s += lpad(Math.abs(interval.getHours()) + ":", '0', 3);
        s += lpad(Math.abs(interval.getMinutes()) + ":", '0', 3);
        double sec = Math.abs(interval.getSeconds());
        // Whole seconds are floored and padded, and the fraction is printed to three places
        // without its leading zero. For example, 4.5 gives "04" and then "0.500", which is cut to
        // ".500".
        s += lpad(String.format("%.0f", Math.floor(sec)), '0', 2);
        s += String.format("%.3f", sec - Math.floor(sec)).substring(1);
        
        return s;
    }

    public static Date addDays(Date date, int n){
        return addDays(date, Calendar.DATE, n);
    }

    /**
     * field is a Calendar constant, such as Calendar.MONTH or Calendar.HOUR, so this adds any
     * unit, and negative n subtracts.
     */
    public static Date addDays(Date date, int field, int n){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date); 
        cal.add(field, n);
        return cal.getTime();
    }
    
    public static Date aToDate(String str) {
        return aToDate(str, "dd/MM/yyyy");
    }
    
    /**
     * Returns null for null input or text the pattern cannot parse, after printing the failure.
     * SimpleDateFormat is lenient by default, so an out-of-range day rolls into the next month
     * rather than failing.
     */
    public static Date aToDate(String str, String format) {
        if (str==null) return null;
        
        try {
            return new SimpleDateFormat(format).parse(str);
        }
        catch(Exception e){
            System.out.println("Error: Cannot convert "+str+ " to date using format "+format);
            return null;
        }
    }

    public static Date sqlDateToDate(java.sql.Date sqldate) {
        return new java.util.Date(sqldate.getTime());
    }

    public static String dateToStr(Date date) {
        return dateToStr(date, "dd/MM/yyyy");
    }

    public static String dateToStr(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }    
    /**
     * java.sql.Date extends Date, so this overload is chosen whenever the static argument type is
     * java.sql.Date.
     */
    public static String dateToStr(java.sql.Date date, String format) {
        return new SimpleDateFormat(format).format(sqlDateToDate(date));
    }    

    /**
     * Whole days from d2 to d1, truncated toward zero: 36 hours gives 1, and d1 before d2 gives a
     * negative count.
     */
    public static int dateDiff(Date d1, Date d2){
        return (int) ((d1.getTime() - d2.getTime())/1000/60/60/24);
    }

    public static String diff(Date start){
        Date now = new Date();
        long d = now.getTime() - start.getTime();
        return diff(start, now, d);
    }

    /**
     * Elapsed time since start as minutes:seconds milliseconds. For example, 125042 ms gives
     * 125/60 = 2 minutes, 125 % 60 = 5 seconds and 42 ms, so "002:05 042".
     */
    public static String diff2(Date start){
        Date now = new Date();
        long d = now.getTime() - start.getTime();
        return String.format("%1$03d:%2$02d %3$03d", d/1000/60, d/1000%60, d%1000);
    }

    /**
     * d is the elapsed milliseconds and is printed as given; it is not worked out from start and
     * end.
     */
    public static String diff(Date start, Date end, long d){
        return String.format("%1$tH:%1$tM:%1$tS %1$tL - %2$tH:%2$tM:%2$tS %2$tL  Diff: %3$03d:%4$02d %5$03d", start, end, d/1000/60, d/1000%60, d%1000);
    }
    
    public static String now(){
        return String.format("%1$tH:%1$tM:%1$tS %1$tL", new Date());
    }

    /**
     * Day of month without padding, abbreviated month name and four-digit year, with the time of
     * day appended when time is true.
     */
    public static String today(boolean time){
        return String.format("%1$te %1$tb %1$tY" + (time ? " %1$tH:%1$tM:%1$tS" : ""), new Date());
    }
    
    /**
     * Round-trips date through the second-precision pattern before adding, so the result always
     * has its milliseconds set to zero.
     */
    public static Date add(Date date, int field, int amount){
        String format = "dd/MM/yyyy HH:mm:ss";
        String str = dateToStr(date, format);
        SimpleDateFormat sdf = new SimpleDateFormat(format); 
        Calendar c=Calendar.getInstance();
        
        try {
            c.setTime(sdf.parse(str));
        }
        catch(ParseException e){
            // On a parse failure the calendar keeps the current time from Calendar.getInstance, so
            // the amount is added to now instead of to date.
            System.out.println("Invalid Parse: " + str + " format: " + format);
            e.printStackTrace();
        }
        
        c.add(field, amount);
        
        return aToDate(sdf.format(c.getTime()), format);
    }

    /**
     * Non-lenient, so parsing a day 31 in a 30-day month throws ParseException instead of rolling
     * into the next month.
     */
    public static SimpleDateFormat getSimpleDateFormat(String f){
        SimpleDateFormat format = new SimpleDateFormat(f);
        format.setLenient(false);
        return format;
    }

    /**
     * A 17-digit timestamp down to milliseconds; two calls within the same millisecond return the
     * same string.
     */
    public static String getUID(){
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * Escapes inner double quotes with a backslash, as string literals in code expect.
     */
    public static String doubleQuote(String s){
        return "\"" + s.replace("\"", "\\\"") + "\"";
    }
    
    /**
     * CSV style instead: inner quotes are doubled, so He said "hi" becomes "He said ""hi""".
     */
    public static String doubleQuoteCSV(String s){
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    public static String singleQuote(String s){
        return "'" + s.replace("'", "\\'") + "'";
    }

    /**
     * Order matters: "<" is escaped and newlines become <br/> before backslashes are doubled, and
     * the inserted tags contain no backslash to be affected.
     */
    public static String br(String s){
        return s.replace("<", "&lt;").replace("\n", "<br/>").replace("\\", "\\\\");
    }

    /**
     * Doubles single quotes as SQL string literals require: O'Brien becomes 'O''Brien'.
     */
    public static String quote(String s){
        return "'" + s.replaceAll("'","''") + "'";
    }

    /**
     * The Java pattern dd/MM/yyyy and the SQL pattern dd/mm/yyyy describe the same layout, so
     * to_date reads back exactly the text produced here.
     */
    public static String quote(Date d){
        String s =new SimpleDateFormat("dd/MM/yyyy").format(d);  
        return "to_date('" + s + "','dd/mm/yyyy')";   
    }
    
    public static String quoteTime(Date d){
        String s =new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(d);  
        return "to_timestamp('" + s + "','dd/mm/yyyy hh24:mi:ss')";   
    }

    /**
     * Prints Java source for column-index constants: columns id and name with the default prefix
     * give "static int col_id = 0;" and "static int col_name = 1;".
     */
    public static void printTableColumns(DataTable dt, String pre){
        if (strEmpty(pre)) pre = "col_";
        System.out.println("//DataTable: " + dt.getName());
        int i=0;
        for (String col: dt.columns){
            System.out.println("static int " + pre + col + " = " + i + ";");
            i++;
        }
    }

    /**
     * Windows line ends become two breaks: "\r\n" first turns into "\r<br/>" and then into
     * "<br/><br/>".
     */
    public static String displayText(String str, boolean multiLineText, boolean lt) {
        if (lt) str = str.replace("<", "&lt;");
        if (multiLineText) str = str.replace("\n", "<br/>").replace("\r", "<br/>");
        return str;
    }
    
    /**
     * link and desc are placed into the markup as given; pipe puts a "|" divider before the tab.
     */
    public static String displayHeader(String link, String desc, boolean selected, boolean pipe){
        String html = "";
        if (pipe) html += "<div>|</div>";
        html += "<div class=\"TitleBarTab" + (selected ? " SelectedTab" : "") + "\"><a href=\"" + link + "\">" + desc + "</a></div>";
        return html;
    }
    
    /**
     * The icon name is appended to "../images/V2_", so callers pass only the file name.
     */
    public static String displaySideMenu(String link, String desc, String icon, boolean selected){
        String html = "";
        html += 
                "<tr><td width=\"40\" height=\"44\" class=\"sideMenu" + (selected ? " SelectedTab" : "") + "\">" + 
                    "<img width=\"40\" src=\"../images/V2_" + icon + "\"/></td>" + 
                    "<td><a href=\"" + link + "\">" + desc + "</a></td></tr>";
        return html;
    }
    
    public static String assignParameter(String param, String def){
        return param == null ? def : param;
    }
    
    /**
     * Rebuilds a query string without the parameters named in escapeKeys, compared
     * case-insensitively. For example, "page=2&sort=a&id=5" with "Page,id" gives "?sort=a". It
     * returns "" when every parameter is removed.
     */
    public static String getQueryString(String queryString, String escapeKeys){
        //escapeKeys, separate by ","
        if (strEmpty(queryString)) return "";
        if (strEmpty(escapeKeys)) return "?" + queryString;
        
        String pageParam = "";
        // Wrapping both the key list and each key in commas makes matches whole-key only:
        // ",pagesize," is not found inside ",page,id,".
        escapeKeys = "," + escapeKeys.toLowerCase() + ",";
        String join = "?";
        
        for (String entry: queryString.split("&")){
            int ind = entry.indexOf("=");
            // A parameter without "=" uses its whole text as the key, while one starting with "="
            // gets an empty key, which matches only if escapeKeys holds ",,".
            String key = (ind > 0 ? entry.substring(0, ind) : (ind == 0 ? "" : entry));
            key = "," + key.toLowerCase() + ",";
            
            if (!escapeKeys.contains(key)){
                pageParam += join + entry;
                join = "&";
            }
        }

        return pageParam;
    }

    public static String getFunctionCaller() {
        return getFunctionCaller(10);
    }

    /**
     * Skips the getFunctionCaller frames themselves and lists up to level of the frames above,
     * nearest first, each on a new line with class, method and line number.
     */
    public static String getFunctionCaller(int level) {
        String method = "";
        Throwable t = new Throwable();
        StackTraceElement[] elements = t.getStackTrace();
        int i=0;
        for (StackTraceElement e : elements) {
            if (!e.getMethodName().equalsIgnoreCase("getFunctionCaller")){
                method += "\n" + e.getClassName() + "\t" + e.getMethodName() + "(" + e.getLineNumber() + ")";
                i++;
                if (i >= level) break;
            }
        }

        return method; 
    }
    
    /**
     * With a null trace the current stack is captured here, so this method appears as its first
     * frame. Frames without a file name are printed without the location.
     */
    public static String printStackTrace(StackTraceElement[] trace, String br){
        if (trace == null){
            Throwable t = new Throwable();
            trace = t.getStackTrace();
        }
        if (strEmpty(br)) br = "\n";
        
        String str = "";
        for (StackTraceElement el : trace) {
            str += br + el.getClassName() + "." + el.getMethodName();
            if (el.getFileName() != null) str += " (" + el.getFileName() + ":" + el.getLineNumber() + ")";
        }
        
        return str;
    }

    /**
     * Returns the exception's own frames followed by a "Caused By" block for each nested cause,
     * separated by the platform line separator. Failures while building the text are printed, and
     * whatever was gathered so far is returned.
     */
    public static String printAppError(Exception e) {
        StackTraceElement[] trace = e.getStackTrace();
        
        StringBuilder sb = new StringBuilder();
        try {
            String br = System.getProperty("line.separator");
            
            if (trace == null){
                Throwable t = new Throwable();
                trace = t.getStackTrace();
            }
            
            sb.append(printStackTrace(trace, br));

            if (e == null) return sb.toString();
                
            Throwable cause = e.getCause();
            String tr0 = "";
            int count = 0;
            
            while(cause != null) {
                StackTraceElement[] causeTraces = cause.getStackTrace();
                
                if (causeTraces != null && causeTraces.length > 0) {
                    String msg = br + " Caused By:" + br;
                    msg += cause.getClass() + ": " + cause.toString() + br;

                    for (StackTraceElement causeTrace : causeTraces) {
                        String tr = causeTrace.getClassName() + "." + causeTrace.getMethodName() + 
                                "(" + causeTrace.getFileName() + ":" + causeTrace.getLineNumber() + ")";
                        // A frame equal to the one before it is not printed but counted; the next
                        // different frame gets the count appended when it exceeds one. tr0 carries
                        // over between causes.
                        if (tr.equals(tr0)) count++;
                        else {
                            msg += "    at " + tr;
                            if (count >1) msg += " " + count + "times";
                            count = 0;
                        }
                        tr0 = tr;
                        msg += br;
                    }

                    sb.append(msg);
                }
                
                cause = cause.getCause();
            } 
        }
        catch (Exception ex){
            System.out.println("Cannot print App Error:" + ex.toString());
            ex.printStackTrace();
        }
        
        return sb.toString();
    }

    /**
     * Returns "<working dir>/log/<project>", creating each level if needed. For example,
     * "/srv/app" with project "crm" gives "/srv/app/log/crm". A working directory under "program
     * files" is replaced by c:\temp.
     */
    public static String logAppFolder(String project){
        String folder = System.getProperty("user.dir");
        String filesep = fileSeparator();
        
        if (folder.toLowerCase().contains("program files")) folder = "c:\\temp";
        folder = folder + filesep + "log";
        
        File logFolder = new File(folder);
        // mkdir creates only the last level, and failure is printed rather than thrown, so the
        // returned path may not exist.
        if (!logFolder.exists()) {
            if (!logFolder.mkdir()) System.out.println("Cannot create folder " + logFolder);
        }

        if (!strEmpty(project)){
            folder = folder + filesep + project;
            logFolder = new File(folder);
            if (!logFolder.exists()) {
                if (!logFolder.mkdir()) System.out.println("Cannot create folder " + logFolder);
            }
        }
        
        return folder;
    }
    
    /**
     * Appends one entry to the day's WebAppLog file: a separator line stamped with the time, msg,
     * the given or current stack, and then every nested cause of e with its frames.
     */
    public static void logApp(String project, String msg, StackTraceElement[] trace, Exception e){
        String folder = logAppFolder(project);
        Date now = new Date();
        String filesep = fileSeparator();
        
        String file = "WebAppLog_" + dateToStr(now, "yyyy_MM_dd") + ".txt";
        
        try {
            File logFile = new File(folder + filesep + file);
            if (!logFile.exists()) {
                if (!logFile.createNewFile()) System.out.println("Cannot create new file " + logFile);
            }
            
            // Opened in append mode, so each entry adds to the same daily file. Text is written in
            // the platform default charset.
            FileOutputStream oFile = new FileOutputStream(logFile, true);
            byte[] buffer;
            String br = System.getProperty("line.separator");
            
            if (trace == null){
                Throwable t = new Throwable();
                trace = t.getStackTrace();
            }
            
            String sep = "----------------------------------" + dateToStr(now, "HH:mm:ss") + "----------------------------------" + br;

            msg += br;
            oFile.write(sep.getBytes());
            oFile.write(msg.getBytes());
            buffer = (printStackTrace(trace, br)).getBytes();
            oFile.write(buffer);
            
            // Without an exception only the message and stack are written, and the file is closed
            // here.
            if (e == null) {
                oFile.flush();
                oFile.close();
                
                System.out.println("Logged to file:" + logFile.getAbsolutePath());
                return;
            }
                
            Throwable cause = e.getCause();

            while(cause != null) {
                StackTraceElement[] causeTraces = cause.getStackTrace();
                
                if (causeTraces != null && causeTraces.length > 0) {
                    msg = br + " Caused By:" + br;
                    msg += cause.getClass() + ": " + cause.toString() + br;

                    for (StackTraceElement causeTrace : causeTraces) {
                        msg += "    at " + 
                                causeTrace.getClassName() + "." + causeTrace.getMethodName() + 
                                "(" + causeTrace.getFileName() + ":" + causeTrace.getLineNumber() + ")";
                        msg += br;
                    }

                    oFile.write(msg.getBytes());
                }
                
                cause = cause.getCause();
            } 
            
            oFile.flush();
            oFile.close();
            
            System.out.println("Logged to file:" + logFile.getAbsolutePath());
        }
        catch(IOException ex){
            System.out.println("Cannot log error for project: " + project + ", " + 
                    folder + filesep + file + ";" + ex.toString());
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Drops characters that are not allowed in Windows file names, plus "%", and turns spaces into
     * underscores: "my report?.csv" gives "my_report.csv".
     */
    public static String getValidFilename(String file){
        String[] unsafe = new String[] {"\\","/","*","?","<",">","\"","|","%"};
        for (String s: unsafe){
            file = file.replace(s, "");
        }
        
        return file.replace(" ", "_");
    }
    
    public static DataTable getFileList(String folder, String table){
        return getFileList(folder, null, null, "", table);
    }
    
    /**
     * Lists plain files in folder as rows with name, path, size, readable size, modified time and
     * a 1-based index. A file must match a name filter (if given) and end with an extension filter
     * (if given), and must not match exclude. A missing folder or a path that is not a directory
     * gives an empty table.
     */
    public static DataTable getFileList(String folder, String[] name_filters, String[] ext_filters, 
            String exclude, String table){
        DataTable dt = new DataTable(table);
        dt.addColumns("file_name,full_path,file_size,file_size_str,last_modified,row_index");
        boolean flag1 = false;
        boolean flag2 = false;
        
        File fld = new File(folder);
        if (fld == null || fld.list() == null) return dt;
        
        int ind =1;
        for (String f: fld.list()){
            File file = new File(folder + fileSeparator() + f);
            if (!file.isFile()) continue;
            
            if (name_filters != null) {
                flag1 = false;
                // Each name filter is tried three ways: as a plain substring, as a regex, and as a
                // regex with * widened to \w*. For example, "rep*2" fails as a substring and as a
                // regex on "report_2.txt", but "rep\w*2" matches. Invalid patterns are ignored.
                for (String s: name_filters){
                    if (f.toLowerCase().contains(s.toLowerCase())){ flag1=true; break; }
                    try {
                        if (Pattern.compile(s, Pattern.CASE_INSENSITIVE).matcher(f).find()){ flag1=true; break; }
                    }
                    catch (Exception e){}
                    
                    try {
                        if (Pattern.compile(s.replace("*", "\\w*"), Pattern.CASE_INSENSITIVE).matcher(f).find()){ flag1=true; break; }
                    }
                    catch (Exception e){}
                }
            }
            else flag1 = true;
            
            if (ext_filters != null) {
                flag2 = false;
                for (String s: ext_filters){
                    if (f.toLowerCase().endsWith(s.toLowerCase())){ flag2=true; break; }
                }
            }
            else flag2 = true;
            
            if (!flag1 || !flag2) continue;
            
            // exclude is a case-insensitive regex; row_index counts only the rows actually added.
            if (strEmpty(exclude) || !Pattern.compile(exclude, Pattern.CASE_INSENSITIVE).matcher(f).find()){
                DataRow dr = dt.newRow();
                dr.put("file_name", f);
                dr.put("full_path", file.getAbsolutePath());
                long size = file.length();
                dr.put("file_size", size);
                dr.put("file_size_str", sizePretty(size, 2));
                dr.put("last_modified", new Date(file.lastModified()));
                dr.put("row_index", ind);
                ind ++;
            }
        }
        
        return dt;
    }

    public static String sizePretty(Object size, int rounding){
        return sizePretty(ntol(size), rounding);
    }

    /**
     * Uses binary units with rounding decimals: 1536 with rounding 2 gives 1536/1024 = "1.50 K",
     * 1024 gives "1.00 K", and 500 gives "500 B" with grouping.
     */
    public static String sizePretty(long size, int rounding){
        double k = 1024;
        return (size >= k*k*k ? String.format("%." + rounding + "f G", round(size/k/k/k, rounding)) 
        : (size >= k*k ? String.format("%." + rounding + "f M", round(size/k/k, rounding))
        : (size >= k ? String.format("%." + rounding + "f K", round(size/k, rounding)) : String.format("%,d B", size))));
    }
    
    /**
     * Reads up to num_lines lines, or all of them when num_lines is 0 or less, ending each with
     * lb. A read error is appended to the returned text instead of thrown, so callers may get
     * partial content followed by the message.
     */
    public static String readFromFile(String filename, int num_lines, String lb){
        StringBuilder sb = new StringBuilder(); 
        String line;
        int i=0;
        BufferedReader br=null;
        
        try {
            br = new BufferedReader(new FileReader(filename));
            line = br.readLine();
        
            while(line != null) {
                sb.append(line);
                sb.append(lb);
                line = br.readLine();
                
                i++;
                if (num_lines >0 && i >= num_lines) break;
            }
        }
        catch(Exception e){
            sb.append("Cannot read file: " + filename + ", error: " + e.toString());
        }
        
        try {
            if (br!=null) br.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        
        return sb.toString();
    }
    
    /**
     * Lists subfolders only. Here name_filters keep folders whose name contains a filter, while
     * ext_filters drop any folder whose name contains one of them. exclude is matched
     * case-sensitively, unlike in getFileList.
     */
    public static DataTable getFolderList(String folder, String[] name_filters, String[] ext_filters, String exclude, String table){
        DataTable dt = new DataTable(table);
        dt.addColumns("folder_name,full_path,last_modified,row_index");
        boolean flag =false;
        
        File fld = new File(folder);
        if (fld == null || fld.list() == null) return dt;
        
        int ind =1;
        for (String f: fld.list()){
            File file = new File(folder + fileSeparator() + f);
            if (!file.isDirectory()) continue;

            if (name_filters != null) {
                flag = false;
                for (String s: name_filters){
                    if (f.toLowerCase().contains(s.toLowerCase())){ flag=true; break; }
                }
                if (!flag) continue;
            }
            
            if (ext_filters != null) {
                flag = false;
                for (String s: ext_filters){
                    if (f.toLowerCase().contains(s.toLowerCase())){ flag=true; break; }
                }
                if (flag) continue;
            }
            
            if (strEmpty(exclude) || !Pattern.compile(exclude).matcher(f).find()){
                DataRow dr = dt.newRow();
                dr.put("folder_name", f);
                dr.put("full_path", file.getAbsolutePath());
                dr.put("last_modified", new Date(file.lastModified()));
                dr.put("row_index", ind);
                ind ++;
            }
        }
        
        return dt;
    }

    /**
     * Returns "@" followed by the host name and then each address of every network interface on
     * its own line; an error returns only the message, without the "@".
     */
    public static String getServerInfo(){
        String computername="";
        try
        {
            computername=InetAddress.getLocalHost().getHostName();
            Enumeration<NetworkInterface> e=NetworkInterface.getNetworkInterfaces();
            while(e.hasMoreElements())
            {
                NetworkInterface n=e.nextElement();
                Enumeration<InetAddress> ee = n.getInetAddresses();
                while (ee.hasMoreElements())
                {
                    InetAddress i= ee.nextElement();
                    computername +="\n" + i.getHostAddress();
                }
            }
        } 
        catch(Exception e){
            return "Cannot get server info: " + e.toString();
        }
        
        return "@" + computername;
    }

    /**
     * Folder names equal apart from case count as already moved and return true without touching
     * the file. Otherwise any existing target is deleted before renameTo. On failure msg[0] gets
     * the reason when msg is not null.
     */
    public static boolean moveFile(String file, String from_folder, String to_folder, String[] msg){
        if (from_folder.equalsIgnoreCase(to_folder)) return true;
        
        try {
            File f1 = new File(from_folder + fileSeparator() + file);
            File f2 = new File(to_folder + fileSeparator() + file);
            if (f2.exists()) f2.delete();
            
            if (f1.renameTo(f2)) return true;
            
            if (msg != null) 
                msg[0] = "Cannot move file " + file + " from " + from_folder + " to " + to_folder;
            return false;
        }
        catch(Exception e){
            if (msg != null) msg[0] = "Cannot move file " + file + " from " + from_folder + " to " + to_folder + ", error: " + e.toString();
            return false;
        }
    
    }

    /**
     * "total free" adds the unused part of the current heap to the heap the JVM may still claim.
     * For example, max 1024M, allocated 256M and free 100M give 100 + 768 = 868M.
     */
    public static String showMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        
        String msg = "free memory: " + String.format("%.1f", freeMemory/1024.0/1024.0) + "M \n";
        msg += "allocated memory: " + String.format("%.1f", allocatedMemory/1024.0/1024.0) + "M \n";
        msg += "max memory: " + String.format("%.1f", maxMemory/1024.0/1024.0) + "M \n";
        msg += "total free memory: " + String.format("%.1f", 
                (freeMemory + (maxMemory - allocatedMemory))/1024.0/1024.0) + "M \n";
        
        return msg;
    }

    /**
     * Only the free space inside the heap already allocated, in megabytes; it leaves out what the
     * JVM could still grow into.
     */
    public static double getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        long freeMemory = runtime.freeMemory();
        
        return freeMemory/1024.0/1024.0;
    }
    
    /**
     * A host of "localhost" gets a session without login; any other host uses SMTP authentication
     * with account and pwd on port 25. Returns "SUCCEED" or the exception's message, which may be
     * null; failures are also logged to the base log folder.
     */
    public static String sendEmail(String host, String account, String pwd, String from, String to, String bcc,
            String subject, String content, boolean html){
        try {
            final String username = account;
            final String password = pwd;
            
            Session session;
            
            if (host.equals("localhost")) {
                System.out.println("Connecting to " + host);
                Properties properties = new Properties();
                properties.put("mail.smtp.host", host);

                session = Session.getInstance(properties, null);

            } 
            else {
                System.out.println("Connecting to SMTP sever: " + host);
                
                Properties properties = new Properties();
                properties.put("mail.transport.protocol", "smtp");
                properties.put("mail.smtp.host", host);
                properties.put("mail.smtp.port", "25");
                properties.put("mail.smtp.auth", "true");

                session = Session.getInstance(properties, new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(username, password);
                    }
                } );
            }

            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            
            // to and bcc may hold several comma-separated addresses, which InternetAddress.parse
            // splits.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if ( !strEmpty(bcc) ) message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            message.setSubject(subject);
            
            if (html) message.setContent(content, "text/html; charset=utf-8");
            else message.setText(content);

            Transport.send(message);
            return "SUCCEED";
        }
        catch (Exception ex){
            System.out.println("Cannot send email: " + ex.getMessage());
            logApp("", "Cannot reset user password and send email", ex.getStackTrace(), ex);
            return ex.getMessage();
        }
    }

    /**
     * Compares dotted versions level by level using only check_version's levels. For example,
     * "1.2.3" against "1.2.10" reaches 3 < 10 and gives -1; "1.2" against "1.2.0" finds no
     * difference and gives 1; "1.2.0" against "1.2" runs past version's levels and gives -1.
     * Non-numeric parts read as 0.
     */
    public static int compareVersion(String check_version, String version){
        if (check_version.equals(version)) return 0;
        
        String[] cv = check_version.split("\\.");
        String[] v = version.split("\\.");
        int cl = cv.length;
        int vl = v.length;

        for (int i=0; i<cl; i++){
            if (vl <= i) return -1;
            
            int ci = atoi(cv[i], 0);
            int vi = atoi(v[i], 0);
            
            if (ci < vi) return -1;
            if (ci > vi) return 1;
        }
        
        return 1;
    }
    
    /**
     * Packs each level into three decimal digits: "1.2.3" with 3 levels gives (1*1000 + 2)*1000 +
     * 3 = 1002003, and "1.2" is padded to 1002000 so both sort together. A part of 1000 or more
     * carries into the level above, and levels beyond num_levels are ignored after a warning.
     */
    public static long versionOrder(String version, int num_levels){
        long m = 1000;
        long order = 0;

        String[] v = version.split("\\.");
        int vl = v.length;
        
        if (vl > num_levels) 
            System.out.println("versionOrder: " + version + " has more detailed version than specified: " + num_levels);
        
        int i;
        for (i=0; i<vl && i<num_levels; i++){
            if (i>0) order = order*m;
            order += atoi(v[i], 0);
        }
        
        for (i=vl; i<num_levels; i++){
            if (i>0) order = order*m;
        }
        
        return order;
    }
    
}

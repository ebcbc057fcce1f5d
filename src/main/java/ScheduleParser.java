/*
 * Downloads a schedule text file relative to a base URL and reads it line by line, filling the
 * public fields that callers read afterwards. Lines of the form key=value set per-entry lists
 * (names, numeric values, labels), a substitution pattern, an adjustment, a day mask, an effective
 * date and the reference day. Other lines are schedule rows; the last row that applies to the
 * current time fills results with one string per entry. parseSchedule returns that row's line
 * number, and decipher turns the coded key literals back into text before they are compared.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.StringTokenizer;

public class ScheduleParser
{
    /**
     * Upper bound for every list line; a list with fewer tokens lowers it for all later lines, and
     * it can never rise again, so it stays within the array size of 8.
     */
    public int entryCount = 8;
    public String[] names;
    public int[] values;
    public String[] labels;
    public String[] results;

    public String pattern = decipher("l");
    public int adjustment;
    public Date effectiveDate = new Date(0);
    /**
     * Bit n stands for the weekday that Date.getDay returns as n, so 0x7f enables all seven days.
     */
    public int dayMask = 0x7f; // include all
    public int timeDifference;
    public String selected;
    public int dayType;

    /**
     * Compares case-insensitively with the key plus "=", so the line "Mode= 5 " and key "MODE"
     * give "5"; any other line gives null.
     */
    public String extractValue(String line, String key)
    {
        if (line.toUpperCase().startsWith(key.toUpperCase() + "="))
            return line.substring(key.length() + 1).trim();
        return null;
    }

    /**
     * Works on a copy one day (86400000 ms) earlier with hours, minutes and seconds set to zero in
     * local time; the caller's Date is left unchanged because only the local reference is
     * reassigned.
     */
    public Date previousMidnight(Date date)
    {
        date = new Date(date.getTime() - 86400000);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        return date;
    }

    /**
     * The arrays are sized once from the initial entryCount, before any line is parsed.
     */
    public ScheduleParser()
    {
        names = new String[entryCount];
        values = new int[entryCount];
        labels = new String[entryCount];
        results = new String[entryCount];
    }

    public int parseSchedule(URL baseURL, String urlParts, int defaultTime)
    {
        int defaultItem = -1;
        try
        {
            Date now = new Date();
            Date prev = null;
            Date day = now;
            previousMidnight(day);
            // Seconds since local midnight, for example 13:05:30 gives (13*60+5)*60+30 = 47130.
            int forNow = (day.getHours() * 60 + day.getMinutes()) * 60 + day.getSeconds();
            int lineNumber = 0;

            // With a host, a coded suffix and the current time in milliseconds are appended to the
            // path; without one, the previous day reference is the local clock rather than the
            // response's Date header.
            if (baseURL.getHost().length() != 0)
                urlParts += decipher("yk\011") + now.getTime();
            else
                prev = now;

            URLConnection conn = new URL(baseURL, urlParts).openConnection();
            BufferedReader res = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            if (prev == null)
                prev = new Date(conn.getDate());

            String line;
            while ((line = res.readLine()) != null)
            {
                lineNumber++;
                try
                {
                    int c;
                    // Everything from "#" onward is dropped, and lines of four characters or fewer
                    // are ignored.
                    if ((c = line.indexOf("#")) != -1)
                        line = line.substring(0, c);
                    line = line.trim();
                    if (line.length() > 4)
                    {
                        String s;
                        if ((s = extractValue(line, decipher("\010^y\022\030"))) != null)
                        {
                            // Tokens are split on spaces and commas, and at most entryCount of
                            // them are kept.
                            StringTokenizer st = new StringTokenizer(s, " ,");
                            c = 0;
                            while (st.hasMoreTokens() && c < entryCount)
                                names[c++] = st.nextToken();
                            entryCount = c;
                        }
                        else if ((s = extractValue(line, decipher("\020^x\002\016\025"))) != null)
                        {
                            StringTokenizer st = new StringTokenizer(s, " ,");
                            c = 0;
                            while (st.hasMoreTokens() && c < entryCount)
                            {
                                String o = st.nextToken();
                                // A non-numeric token throws, and the per-line handler catches it,
                                // leaving the earlier values stored and entryCount unchanged;
                                // labels not yet set take the number's text.
                                values[c] = Integer.parseInt(o);
                                if (labels[c] == null)
                                    labels[c] = o;
                                c++;
                            }
                            entryCount = c;
                        }
                        else if ((s = extractValue(line, decipher("\012^v\022\007\025"))) != null)
                        {
                            StringTokenizer st = new StringTokenizer(s, " ,");
                            c = 0;
                            while (st.hasMoreTokens() && c < entryCount)
                                labels[c++] = st.nextToken();
                            entryCount = c;
                        }
                        else if ((s = extractValue(line, decipher("\026^`\003\016\024Q"))) != null)
                        {
                            pattern = s;
                        }
                        else if ((s = extractValue(line, decipher("\007[~\002\030\022"))) != null)
                            adjustment = Integer.parseInt(s);

                        else if ((s = extractValue(line, decipher("\012Pw\026\007\022Vy\022"))) != null)
                        {
                            // The value 1 selects the current time and any other value the
                            // previous reference; forNow is recomputed from the chosen Date.
                            dayType = Integer.parseInt(s);
                            day = dayType == 1 ? now : prev;
                            forNow = (day.getHours() * 60 + day.getMinutes()) * 60 + day.getSeconds();
                            previousMidnight(day);
                        }
                        else if ((s = extractValue(line, decipher("\005S}\007"))) != null)
                        {
                            // The value is kept only when the reference day falls after
                            // effectiveDate and its weekday bit is set in dayMask.
                            if (day.after(effectiveDate) && (dayMask & (1 << day.getDay())) > 0)
                                selected = s;
                        }
                        else if ((s = extractValue(line, decipher("\002^m\004"))) != null)
                        {
                            // one bit per weekday, Sunday is bit 0
                            dayMask = (s.indexOf(decipher("\025Jz")) >= 0 || s.indexOf("Sun") >= 0 ? 1 : 0)
                                    + (s.indexOf(decipher("\013Pz")) >= 0 || s.indexOf("Mon") >= 0 ? 2 : 0)
                                    + (s.indexOf(decipher("\022Jq")) >= 0 || s.indexOf("Tue") >= 0 ? 4 : 0)
                                    + (s.indexOf(decipher("\021Zp")) >= 0 || s.indexOf("Wed") >= 0 ? 8 : 0)
                                    + (s.indexOf(decipher("\022Wa")) >= 0 || s.indexOf("Thu") >= 0 ? 16 : 0)
                                    + (s.indexOf(decipher("\000M}")) >= 0 || s.indexOf("Fri") >= 0 ? 32 : 0)
                                    + (s.indexOf(decipher("\025^`")) >= 0 || s.indexOf("Sat") >= 0 ? 64 : 0);
                        }
                        else if ((s = extractValue(line, decipher("\002^`\022"))) != null)
                        {
                            // date given as yyyymmdd
                            int i = Integer.parseInt(s);
                            // The value i is read as yyyymmdd: i/10000 is the year, i/100%100 the
                            // month and i%100 the day, converted to the Date constructor's year
                            // minus 1900 and zero-based month.
                            effectiveDate = new Date(i / 10000 - 1900, i / 100 % 100 - 1, i % 100, 0, 0, 0);
                        }

                        else if (line.indexOf("=") >= 0)
                            System.out.println(decipher("\023q_9$1q\024$.2k]9,|?") + line);
                        else
                        {
                            // a row starts with HHMM; without it the row is matched by line number
                            int millitime = 0;
                            // Becomes true when the first four characters are not a number; the
                            // row is then matched by line number instead of time.
                            boolean stamp = false;
                            try
                            {
                                // The value "0730 text" gives 730, and the row start becomes
                                // 7*3600 + 30*60 = 27000 seconds.
                                millitime = Integer.parseInt(line.substring(0, 4));
                                s = line.substring(4).trim();
                                // A quoted text loses its first and last characters; a row holding
                                // nothing after its four digits throws here and is reported by the
                                // per-line handler.
                                if (s.charAt(0) == '"')
                                    s = s.substring(1, s.length() - 1);
                                millitime = millitime / 100 * 3600 + millitime % 100 * 60;
                            }
                            catch (NumberFormatException nfe)
                            {
                                stamp = true;
                                s = line.trim();
                            }
                            // Each later timed row that has started replaces the earlier match, so
                            // the last started row wins; an untimed row wins only after line
                            // number defaultTime, while the match so far is at or before it.
                            if (s.length() > 0 && day.after(effectiveDate) && (dayMask & (1 << day.getDay())) > 0)
                                if ((stamp && defaultItem <= defaultTime && lineNumber > defaultTime) ||
                                        (!stamp && forNow >= millitime))
                                {
                                    // With forNow 28000 and a row starting at 27000,
                                    // timeDifference becomes 1000 seconds.
                                    if (stamp)
                                        timeDifference = 0;
                                    else
                                        timeDifference = forNow - millitime;
                                    defaultItem = lineNumber;
                                    for (int i = 0; i < entryCount; i++)
                                    {
                                        int p;
                                        // The first occurrence of pattern is replaced by the
                                        // entry's label; without it, the entry's value and a coded
                                        // suffix are appended instead.
                                        if ((p = s.indexOf(pattern)) >= 0)
                                            results[i] = s.substring(0, p) + labels[i] + s.substring(p + pattern.length());
                                        else
                                            results[i] = s + values[i] + decipher("hiW$");
                                    }
                                }
                        }
                    }
                }
                catch (Exception e)
                {
                    // A bad line is printed and skipped, and parsing continues with the next one.
                    e.printStackTrace();
                }
            }
            // If a line fails to read, the reader is not closed here; the outer handler prints the
            // error and the last match so far is returned.
            res.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The result is -1 when no row matched or the download failed.
        return defaultItem;
    }

    // XOR-decodes an obfuscated string literal
   	private static String decipher(String in)
    {
        // Each character is XORed with 70, 31, 52, 87 or 75, chosen by its index modulo 5, so
        // applying the method twice gives back the input.
        char[] ca = in.toCharArray();
        for (int i = 0, e = ca.length; i < e; i++)
        {
            int k;
            switch (i % 5)
            {
                case 0:
                    k = 70;
                    break;
                case 1:
                    k = 31;
                    break;
                case 2:
                    k = 52;
                    break;
                case 3:
                    k = 87;
                    break;
                default:
                    k = 75;
                    break;
            }
            ca[i] ^= k;
        }
        return new String(ca);
    }              ;

}

/*
 * Reduces a host name or URL to the domain someone registered. It splits the host into
 * dot-separated labels and checks the rightmost labels against two fixed lowercase sets: one of
 * generic endings and one of two-letter country endings. Input goes from getDomainName or
 * extractSecondLevelDomain to getUriHost, which parses the string as a URL, and then to
 * getHostElements, which splits the host. The validity checks then choose how many trailing labels
 * to keep, and formDomain joins them. Both sets are built once when the class loads and are shared
 * by every check.
 */
package tech.lorvovio.android.id_guard.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class DomainUtil {

    /**
     * Set membership is an exact string match, so a label is only recognised when its case matches
     * these lowercase entries; "COM" does not match "com".
     */
    public final static Set<String> topLevelDomains = makeTopLevelDomains();
    public final static Set<String> countryTopLevelDomains = makeCountryTopLevelDomains();

    public static String getDomainName(String hostName) {
        String[] elements = getHostElements(hostName);
        // Zero labels means the host had no dot or could not be parsed, so the original string is
        // handed back as is.
        if (elements.length <= 1) {
            return hostName;

        } else if (elements.length == 2) {
            if (isValid2LevelDomain(elements)) {
                return formDomain(elements, 2);
            } else {
                return hostName;
            }

        } else {
            // The three-label check must run before the two-label one: for "x.example.com.au" the
            // two-label check rejects "com.au", and only this branch yields "example.com.au".
            if (isValid3LevelDomain(elements)) {
                return formDomain(elements, 3);

            } else if (isValid2LevelDomain(elements)) {
               return formDomain(elements, 2);

            } else {
                return hostName;
            }
        }
    }

    /**
     * Throws AssertionError on two or fewer labels; getDomainName only calls this when there are
     * at least three. It returns true only when the last label is a country code and the one
     * before it is a generic label.
     */
    private static boolean isValid3LevelDomain(String[] elements) {
        if (elements.length <= 2)
            throw new AssertionError();
        String ctd = elements[elements.length - 1];
        String td = elements[elements.length - 2];
        if (countryTopLevelDomains.contains(ctd) && topLevelDomains.contains(td)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts a generic last label such as "com" outright. It accepts a country last label only
     * when the label before it is not generic, so "example.de" passes but "com.au" fails. Any
     * other last label is rejected.
     */
    private static boolean isValid2LevelDomain(String[] elements) {
        if (topLevelDomains.contains(elements[elements.length - 1])) {
            return true;
        } else if (countryTopLevelDomains.contains(elements[elements.length - 1])) {
            // A generic label in front of a country code means the pair is itself a suffix, such
            // as "com.au", so two labels are not enough to form a domain.
            if (topLevelDomains.contains(elements[elements.length - 2])) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true when the label is in either set; a label is checked against the country set
     * first and then the generic set.
     */
    private static boolean isTopLevelDomain(String domain) {
        if (countryTopLevelDomains.contains(domain)) {
            return true;

        } else if (topLevelDomains.contains(domain)) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Joins the last levelFromRight labels with dots. Example: labels [a, b, c, d] with level 3
     * gives beginAt 1 and len 3, so the loop appends "b." and "c.", and then "d" is added to
     * produce "b.c.d". It throws AssertionError when there are no labels or fewer labels than
     * requested.
     */
    private static String formDomain(String[] elements, int levelFromRight) {
        if (elements.length < 1)
            throw new AssertionError();
        if (elements.length < levelFromRight)
            throw new AssertionError();

        int len = elements.length - 1;
        int beginAt = elements.length - levelFromRight;
        String result = "";
        // The loop stops before the last label so that no trailing dot is added; the last label is
        // appended separately below.
        for (int i = beginAt; i < len; i++) {
            result += elements[i] + ".";
        }
        result += elements[len];
        return result;
    }

    /**
     * Returns an empty array when getUriHost gives an empty host, so callers see zero labels
     * rather than one empty label.
     */
    private static String[] getHostElements(String domain) {
        String host = getUriHost(domain);
        if (host.equals("")) {
            return new String[0];
        }
        // The dot is escaped because split takes a regular expression. Trailing empty strings are
        // dropped, so a host ending in a dot gives no empty final label.
        return host.split("\\.");
    }

    /**
     * A string with no dot yields an empty host before any parsing, so single-label names such as
     * "localhost" never reach URL. A null argument throws NullPointerException here.
     */
    private static String getUriHost(String domain) {
        if (domain.indexOf('.') == -1) {
            // domain does not have dot(.), i.e. localhost.
            return "";
        }

        String urlstr;
        // Adding the "http" scheme lets a bare host such as "example.com/path" parse as a URL, so
        // that getHost returns only "example.com".
        if (domain.contains("://")) {
            urlstr = domain;
        } else {
            urlstr = "http://" + domain;
        }
        try {
            URL url = new URL(urlstr);
            return url.getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * Does not look at either set: two labels are returned joined, and any other count keeps the
     * last three labels, so "a.b.c.d" gives "b.c.d".
     */
    public static String extractSecondLevelDomain(String domain) {
        String[] names = getHostElements(domain);
        if (names.length == 2) {
            return formDomain(names, 2);
        } else {
            // With zero or one label this call throws AssertionError, because formDomain requires
            // at least three labels when asked for three.
            return formDomain(names, 3);
        }
    }

    /**
     * These generic labels are the ones that can end a domain on their own, or can sit in front of
     * a country label in a three-label suffix.
     */
    private static Set<String> makeTopLevelDomains() {
        Set<String> tlds = new HashSet<>();
        tlds.add("com");
        tlds.add("org");
        tlds.add("net");
        tlds.add("int");
        tlds.add("edu");
        tlds.add("gov");
        tlds.add("mil");
        tlds.add("arpa");
        return tlds;
    }

    /**
     * Each two-letter code added here counts as a country ending in isValid2LevelDomain and
     * isValid3LevelDomain; adding or removing a code changes how many labels those checks keep.
     */
    private static Set<String> makeCountryTopLevelDomains() {
        Set<String> tlds = new HashSet<>();
        tlds.add("ac");
        tlds.add("ad");
        tlds.add("ae");
        tlds.add("af");
        tlds.add("ag");
        tlds.add("ai");
        tlds.add("al");
        tlds.add("am");
        tlds.add("an");
        tlds.add("ao");
        tlds.add("aq");
        tlds.add("ar");
        tlds.add("as");
        tlds.add("at");
        tlds.add("au");
        tlds.add("aw");
        tlds.add("ax");
        tlds.add("az");
        tlds.add("ba");
        tlds.add("bb");
        tlds.add("bd");
        tlds.add("be");
        tlds.add("bf");
        tlds.add("bg");
        tlds.add("bh");
        tlds.add("bi");
        tlds.add("bj");
        tlds.add("bl");
        tlds.add("bm");
        tlds.add("bn");
        tlds.add("bo");
        tlds.add("bq");
        tlds.add("br");
        tlds.add("bs");
        tlds.add("bt");
        tlds.add("bv");
        tlds.add("bw");
        tlds.add("by");
        tlds.add("bz");
        tlds.add("ca");
        tlds.add("cc");
        tlds.add("cd");
        tlds.add("cf");
        tlds.add("cg");
        tlds.add("ch");
        tlds.add("ci");
        tlds.add("ck");
        tlds.add("cl");
        tlds.add("cm");
        tlds.add("cn");
        tlds.add("co");
        tlds.add("cr");
        tlds.add("cu");
        tlds.add("cv");
        tlds.add("cw");
        tlds.add("cx");
        tlds.add("cy");
        tlds.add("cz");
        tlds.add("de");
        tlds.add("dj");
        tlds.add("dk");
        tlds.add("dm");
        tlds.add("do");
        tlds.add("dz");
        tlds.add("ec");
        tlds.add("ee");
        tlds.add("eg");
        tlds.add("eh");
        tlds.add("er");
        tlds.add("es");
        tlds.add("et");
        tlds.add("eu");
        tlds.add("fi");
        tlds.add("fj");
        tlds.add("fk");
        tlds.add("fm");
        tlds.add("fo");
        tlds.add("fr");
        tlds.add("ga");
        tlds.add("gb");
        tlds.add("gd");
        tlds.add("ge");
        tlds.add("gf");
        tlds.add("gg");
        tlds.add("gh");
        tlds.add("gi");
        tlds.add("gl");
        tlds.add("gm");
        tlds.add("gn");
        tlds.add("gp");
        tlds.add("gq");
        tlds.add("gr");
        tlds.add("gs");
        tlds.add("gt");
        tlds.add("gu");
        tlds.add("gw");
        tlds.add("gy");
        tlds.add("hk");
        tlds.add("hm");
        tlds.add("hn");
        tlds.add("hr");
        tlds.add("ht");
        tlds.add("hu");
        tlds.add("id");
        tlds.add("ie");
        tlds.add("il");
        tlds.add("im");
        tlds.add("in");
        tlds.add("io");
        tlds.add("iq");
        tlds.add("ir");
        tlds.add("is");
        tlds.add("it");
        tlds.add("je");
        tlds.add("jm");
        tlds.add("jo");
        tlds.add("jp");
        tlds.add("ke");
        tlds.add("kg");
        tlds.add("kh");
        tlds.add("ki");
        tlds.add("km");
        tlds.add("kn");
        tlds.add("kp");
        tlds.add("kr");
        tlds.add("kw");
        tlds.add("ky");
        tlds.add("kz");
        tlds.add("la");
        tlds.add("lb");
        tlds.add("lc");
        tlds.add("li");
        tlds.add("lk");
        tlds.add("lr");
        tlds.add("ls");
        tlds.add("lt");
        tlds.add("lu");
        tlds.add("lv");
        tlds.add("ly");
        tlds.add("ma");
        tlds.add("mc");
        tlds.add("md");
        tlds.add("me");
        tlds.add("mf");
        tlds.add("mg");
        tlds.add("mh");
        tlds.add("mk");
        tlds.add("ml");
        tlds.add("mm");
        tlds.add("mn");
        tlds.add("mo");
        tlds.add("mp");
        tlds.add("mq");
        tlds.add("mr");
        tlds.add("ms");
        tlds.add("mt");
        tlds.add("mu");
        tlds.add("mv");
        tlds.add("mw");
        tlds.add("mx");
        tlds.add("my");
        tlds.add("mz");
        tlds.add("na");
        tlds.add("nc");
        tlds.add("ne");
        tlds.add("nf");
        tlds.add("ng");
        tlds.add("ni");
        tlds.add("nl");
        tlds.add("no");
        tlds.add("np");
        tlds.add("nr");
        tlds.add("nu");
        tlds.add("nz");
        tlds.add("om");
        tlds.add("pa");
        tlds.add("pe");
        tlds.add("pf");
        tlds.add("pg");
        tlds.add("ph");
        tlds.add("pk");
        tlds.add("pl");
        tlds.add("pm");
        tlds.add("pn");
        tlds.add("pr");
        tlds.add("ps");
        tlds.add("pt");
        tlds.add("pw");
        tlds.add("py");
        tlds.add("qa");
        tlds.add("re");
        tlds.add("ro");
        tlds.add("rs");
        tlds.add("ru");
        tlds.add("rw");
        tlds.add("sa");
        tlds.add("sb");
        tlds.add("sc");
        tlds.add("sd");
        tlds.add("se");
        tlds.add("sg");
        tlds.add("sh");
        tlds.add("si");
        tlds.add("sj");
        tlds.add("sk");
        tlds.add("sl");
        tlds.add("sm");
        tlds.add("sn");
        tlds.add("so");
        tlds.add("sr");
        tlds.add("ss");
        tlds.add("st");
        tlds.add("su");
        tlds.add("sv");
        tlds.add("sx");
        tlds.add("sy");
        tlds.add("sz");
        tlds.add("tc");
        tlds.add("td");
        tlds.add("tf");
        tlds.add("tg");
        tlds.add("th");
        tlds.add("tj");
        tlds.add("tk");
        tlds.add("tl");
        tlds.add("tm");
        tlds.add("tn");
        tlds.add("to");
        tlds.add("tp");
        tlds.add("tr");
        tlds.add("tt");
        tlds.add("tv");
        tlds.add("tw");
        tlds.add("tz");
        tlds.add("ua");
        tlds.add("ug");
        tlds.add("uk");
        tlds.add("um");
        tlds.add("us");
        tlds.add("uy");
        tlds.add("uz");
        tlds.add("va");
        tlds.add("vc");
        tlds.add("ve");
        tlds.add("vg");
        tlds.add("vi");
        tlds.add("vn");
        tlds.add("vu");
        tlds.add("wf");
        tlds.add("ws");
        tlds.add("ye");
        tlds.add("yt");
        tlds.add("za");
        tlds.add("zm");
        tlds.add("zw");

        return tlds;
    }
}

/*
 * Works out the device's international calling code, as a string of digits, from its SIM card.
 * getCallingCode first takes the mobile country code from the SIM operator string and looks it up
 * in the small MCC table. If that gives no answer, it upper-cases the SIM country ISO code and
 * looks it up in the larger ISO table. It then strips every non-digit character, so a stored value
 * like "1 684" comes back as "1684". Both tables are static maps filled once when the class loads
 * and only read afterwards; the method returns null when neither lookup matches.
 */
package com.norvizo.api;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static state and static helpers, so callers never need an instance. Both maps are
 * built with double-brace initialization, which the language implements as anonymous HashMap
 * subclasses whose instance initializers call put once at class load.
 */
public class NumberingUtils { 
    
    // mobile country codes that map directly to a country calling code
    private static Map<String, String> mccCallingCodes = new HashMap<String, String>() {
        {
            // Only these four MCC keys exist, and all map to "1". Any other MCC makes
            // getCallingCodeByMcc return null, which sends getCallingCode on to the ISO lookup.
            // Example: operator "310260" gives MCC "310", which gives "1".
            put("310", "1"); // USA
            put("311", "1"); // USA
            put("313", "1"); // USA
            put("316", "1"); // USA
        }
    };
    
    // ISO 3166 country code -> {country name, country calling code}
    private static Map<String, String[]> countryIsoNameItuMap = new HashMap<String, String[]>() {
        {
            // Each value array holds the display name at index 0 and the calling code at index 1,
            // and only index 1 is read in this class. Keys must be upper-case two-letter codes,
            // because getCallingCode upper-cases the SIM country before the lookup; a lower-case
            // key here would never match.
            put("US", new String[] {"United States", "1"});
            put("AF", new String[] {"Afghanistan", "93"});
            put("AL", new String[] {"Albania", "355"});
            put("DZ", new String[] {"Algeria", "213"});
            // A code with a space, such as "1 684", keeps the shared prefix and the area part
            // apart for display. getCallingCode removes the space, so the caller receives "1684".
            put("AS", new String[] {"American Samoa", "1 684"});
            put("AD", new String[] {"Andorra", "376"});
            put("AO", new String[] {"Angola", "244"});
            put("AI", new String[] {"Anguilla", "1 264"});
            put("AQ", new String[] {"Antarctica", "672"});
            put("AG", new String[] {"Antigua and Barbuda", "1 268"});
            put("AR", new String[] {"Argentina", "54"});
            put("AM", new String[] {"Armenia", "374"});
            put("AW", new String[] {"Aruba", "297"});
            put("AU", new String[] {"Australia", "61"});
            put("AT", new String[] {"Austria", "43"});
            put("AZ", new String[] {"Azerbaijan", "994"});
            put("BS", new String[] {"Bahamas", "1 242"});
            put("BH", new String[] {"Bahrain", "973"});
            put("BD", new String[] {"Bangladesh", "880"});
            put("BB", new String[] {"Barbados", "1 246"});
            put("BY", new String[] {"Belarus", "375"});
            put("BE", new String[] {"Belgium", "32"});
            put("BZ", new String[] {"Belize", "501"});
            put("BJ", new String[] {"Benin", "229"});
            put("BM", new String[] {"Bermuda", "1 441"});
            put("BT", new String[] {"Bhutan", "975"});
            put("BO", new String[] {"Bolivia", "591"});
            put("BQ", new String[] {"Bonaire, St. Eustatius, and Saba", "599"});
            put("BA", new String[] {"Bosnia and Herzegovina", "387"});
            put("BW", new String[] {"Botswana", "267"});
            put("BR", new String[] {"Brazil", "55"});
            put("BN", new String[] {"Brunei", "673"});
            put("BG", new String[] {"Bulgaria", "359"});
            put("BF", new String[] {"Burkina Faso", "226"});
            put("BI", new String[] {"Burundi", "257"});
            put("KH", new String[] {"Cambodia", "855"});
            put("CM", new String[] {"Cameroon", "237"});
            // Several keys share the same calling code ("US" and "CA" both map to "1"). This
            // causes no ambiguity, because the lookup always goes from ISO code to calling code
            // and never the other way.
            put("CA", new String[] {"Canada", "1"});
            put("CV", new String[] {"Cape Verde", "238"});
            put("KY", new String[] {"Cayman Islands", "1 345"});
            put("CF", new String[] {"Central African Republic", "236"});
            put("TD", new String[] {"Chad", "235"});
            put("CL", new String[] {"Chile", "56"});
            put("CN", new String[] {"China", "86"});
            put("CX", new String[] {"Christmas Island", "61"});
            put("CC", new String[] {"Cocos (Keeling) Islands", "61"});
            put("CO", new String[] {"Colombia", "57"});
            put("KM", new String[] {"Comoros", "269"});
            put("CG", new String[] {"Republic of the Congo", "242"});
            put("CD", new String[] {"Democratic Republic of the Congo", "243"});
            put("CK", new String[] {"Cook Islands", "682"});
            put("CR", new String[] {"Costa Rica", "506"});
            put("CI", new String[] {"Ivory Coast", "225"});
            put("HR", new String[] {"Croatia", "385"});
            put("CU", new String[] {"Cuba", "53"});
            put("CW", new String[] {"Curaçao", "599"});
            put("CY", new String[] {"Cyprus", "357"});
            put("CZ", new String[] {"Czech Republic", "420"});
            put("DK", new String[] {"Denmark", "45"});
            put("DJ", new String[] {"Djibouti", "253"});
            put("DM", new String[] {"Dominica", "1 767"});
            put("DO", new String[] {"Dominican Republic", "1 809"});
            put("EC", new String[] {"Ecuador", "593"});
            put("EG", new String[] {"Egypt", "20"});
            put("SV", new String[] {"El Salvador", "503"});
            put("GQ", new String[] {"Equatorial Guinea", "240"});
            put("ER", new String[] {"Eritrea", "291"});
            put("EE", new String[] {"Estonia", "372"});
            put("ET", new String[] {"Ethiopia", "251"});
            put("FK", new String[] {"Falkland Islands", "500"});
            put("FO", new String[] {"Faroe Islands", "298"});
            put("FJ", new String[] {"Fiji", "679"});
            put("FI", new String[] {"Finland", "358"});
            put("FR", new String[] {"France", "33"});
            put("GF", new String[] {"French Guiana", "594"});
            put("PF", new String[] {"French Polynesia", "689"});
            put("GA", new String[] {"Gabon", "241"});
            put("GM", new String[] {"Gambia", "220"});
            put("GE", new String[] {"Georgia", "995"});
            put("DE", new String[] {"Germany", "49"});
            put("GH", new String[] {"Ghana", "233"});
            put("GI", new String[] {"Gibraltar", "350"});
            put("GR", new String[] {"Greece", "30"});
            put("GL", new String[] {"Greenland", "299"});
            put("GD", new String[] {"Grenada", "1 473"});
            put("GP", new String[] {"Guadeloupe", "590"});
            put("GU", new String[] {"Guam", "1 671"});
            put("GT", new String[] {"Guatemala", "502"});
            put("GN", new String[] {"Guinea", "224"});
            put("GW", new String[] {"Guinea-Bissau", "245"});
            put("GY", new String[] {"Guyana", "592"});
            put("HT", new String[] {"Haiti", "509"});
            put("HN", new String[] {"Honduras", "504"});
            put("HK", new String[] {"Hong Kong", "852"});
            put("HU", new String[] {"Hungary", "36"});
            put("IS", new String[] {"Iceland", "354"});
            put("IN", new String[] {"India", "91"});
            put("ID", new String[] {"Indonesia", "62"});
            put("IR", new String[] {"Iran", "98"});
            put("IQ", new String[] {"Iraq", "964"});
            put("IE", new String[] {"Ireland", "353"});
            // "IM" and "GB" both resolve to "44", so a caller cannot tell these countries apart
            // from the returned value alone.
            put("IM", new String[] {"Isle of Man", "44"});
            put("IL", new String[] {"Israel", "972"});
            put("IT", new String[] {"Italy", "39"});
            put("JM", new String[] {"Jamaica", "1 876"});
            put("JP", new String[] {"Japan", "81"});
            put("JO", new String[] {"Jordan", "962"});
            put("KZ", new String[] {"Kazakhstan", "7"});
            put("KE", new String[] {"Kenya", "254"});
            put("KI", new String[] {"Kiribati", "686"});
            put("KP", new String[] {"North Korea", "850"});
            put("KR", new String[] {"South Korea", "82"});
            put("KW", new String[] {"Kuwait", "965"});
            put("KG", new String[] {"Kyrgyzstan", "996"});
            put("LA", new String[] {"Laos", "856"});
            put("LV", new String[] {"Latvia", "371"});
            put("LB", new String[] {"Lebanon", "961"});
            put("LS", new String[] {"Lesotho", "266"});
            put("LR", new String[] {"Liberia", "231"});
            put("LY", new String[] {"Libya", "218"});
            put("LI", new String[] {"Liechtenstein", "423"});
            put("LT", new String[] {"Lithuania", "370"});
            put("LU", new String[] {"Luxembourg", "352"});
            put("MO", new String[] {"Macau", "853"});
            put("MK", new String[] {"Macedonia", "389"});
            put("MG", new String[] {"Madagascar", "261"});
            put("MW", new String[] {"Malawi", "265"});
            put("MY", new String[] {"Malaysia", "60"});
            put("MV", new String[] {"Maldives", "960"});
            put("ML", new String[] {"Mali", "223"});
            put("MT", new String[] {"Malta", "356"});
            put("MH", new String[] {"Marshall Islands", "692"});
            put("MQ", new String[] {"Martinique", "596"});
            put("MR", new String[] {"Mauritania", "222"});
            put("MU", new String[] {"Mauritius", "230"});
            put("YT", new String[] {"Mayotte", "262"});
            put("MX", new String[] {"Mexico", "52"});
            put("FM", new String[] {"Micronesia", "691"});
            put("MD", new String[] {"Moldova", "373"});
            put("MC", new String[] {"Monaco", "377"});
            put("MN", new String[] {"Mongolia", "976"});
            put("ME", new String[] {"Montenegro", "382"});
            put("MS", new String[] {"Montserrat", "1 664"});
            put("MA", new String[] {"Morocco", "212"});
            put("MZ", new String[] {"Mozambique", "258"});
            put("MM", new String[] {"Burma (Myanmar)", "95"});
            put("NA", new String[] {"Namibia", "264"});
            put("NR", new String[] {"Nauru", "674"});
            put("NP", new String[] {"Nepal", "977"});
            put("NL", new String[] {"Netherlands", "31"});
            put("AN", new String[] {"Netherlands Antilles", "599"});
            put("NC", new String[] {"New Caledonia", "687"});
            put("NZ", new String[] {"New Zealand", "64"});
            put("NI", new String[] {"Nicaragua", "505"});
            put("NE", new String[] {"Niger", "227"});
            put("NG", new String[] {"Nigeria", "234"});
            put("NU", new String[] {"Niue", "683"});
            put("MP", new String[] {"Northern Mariana Islands", "1 670"});
            put("NO", new String[] {"Norway", "47"});
            put("OM", new String[] {"Oman", "968"});
            put("PK", new String[] {"Pakistan", "92"});
            put("PW", new String[] {"Palau", "680"});
            put("PS", new String[] {"Palestinian Territories", "970"});
            put("PA", new String[] {"Panama", "507"});
            put("PG", new String[] {"Papua New Guinea", "675"});
            put("PY", new String[] {"Paraguay", "595"});
            put("PE", new String[] {"Peru", "51"});
            put("PH", new String[] {"Philippines", "63"});
            put("PN", new String[] {"Pitcairn Islands", "64"});
            put("PL", new String[] {"Poland", "48"});
            put("PT", new String[] {"Portugal", "351"});
            // This entry is stored as a bare "1" with no second group, so getCallingCode returns
            // "1" for it, unlike a spaced entry such as "AS" with "1 684", which yields four
            // digits.
            put("PR", new String[] {"Puerto Rico", "1"});
            put("QA", new String[] {"Qatar", "974"});
            put("RE", new String[] {"RÉUNION", "262"});
            put("RO", new String[] {"Romania", "40"});
            put("RU", new String[] {"Russia", "7"});
            put("RW", new String[] {"Rwanda", "250"});
            put("BL", new String[] {"Saint Barthelemy", "590"});
            put("SH", new String[] {"Saint Helena", "290"});
            put("KN", new String[] {"Saint Kitts and Nevis", "1 869"});
            put("LC", new String[] {"Saint Lucia", "1 758"});
            put("MF", new String[] {"Saint Martin", "590"});
            put("PM", new String[] {"Saint Pierre and Miquelon", "508"});
            put("VC", new String[] {"Saint Vincent and the Grenadines", "1 784"});
            put("WS", new String[] {"Samoa", "685"});
            put("SM", new String[] {"San Marino", "378"});
            put("ST", new String[] {"Sao Tome and Principe", "239"});
            put("SA", new String[] {"Saudi Arabia", "966"});
            put("SN", new String[] {"Senegal", "221"});
            put("RS", new String[] {"Serbia", "381"});
            put("SC", new String[] {"Seychelles", "248"});
            put("SL", new String[] {"Sierra Leone", "232"});
            put("SG", new String[] {"Singapore", "65"});
            put("SX", new String[] {"Sint Maarten", "599"});
            put("SK", new String[] {"Slovakia", "421"});
            put("SI", new String[] {"Slovenia", "386"});
            put("SB", new String[] {"Solomon Islands", "677"});
            put("SO", new String[] {"Somalia", "252"});
            put("ZA", new String[] {"South Africa", "27"});
            put("ES", new String[] {"Spain", "34"});
            put("LK", new String[] {"Sri Lanka", "94"});
            put("SD", new String[] {"Sudan", "249"});
            put("SR", new String[] {"Suriname", "597"});
            put("SZ", new String[] {"Swaziland", "268"});
            put("SE", new String[] {"Sweden", "46"});
            put("CH", new String[] {"Switzerland", "41"});
            put("SY", new String[] {"Syria", "963"});
            put("TW", new String[] {"Taiwan", "886"});
            put("TJ", new String[] {"Tajikistan", "992"});
            put("TZ", new String[] {"Tanzania", "255"});
            put("TH", new String[] {"Thailand", "66"});
            put("TL", new String[] {"Timor-Leste", "670"});
            put("TG", new String[] {"Togo", "228"});
            put("TK", new String[] {"Tokelau", "690"});
            put("TO", new String[] {"Tonga", "676"});
            put("TT", new String[] {"Trinidad and Tobago", "1 868"});
            put("TN", new String[] {"Tunisia", "216"});
            put("TR", new String[] {"Turkey", "90"});
            put("TM", new String[] {"Turkmenistan", "993"});
            put("TC", new String[] {"Turks and Caicos Islands", "1 649"});
            put("TV", new String[] {"Tuvalu", "688"});
            put("UG", new String[] {"Uganda", "256"});
            put("UA", new String[] {"Ukraine", "380"});
            put("AE", new String[] {"United Arab Emirates", "971"});
            put("GB", new String[] {"United Kingdom", "44"});
            put("UY", new String[] {"Uruguay", "598"});
            put("UZ", new String[] {"Uzbekistan", "998"});
            put("VU", new String[] {"Vanuatu", "678"});
            put("VA", new String[] {"Holy See (Vatican City)", "39"});
            put("VE", new String[] {"Venezuela", "58"});
            put("VN", new String[] {"Vietnam", "84"});
            put("VG", new String[] {"British Virgin Islands", "1 284"});
            put("VI", new String[] {"US Virgin Islands", "1 340"});
            put("WF", new String[] {"Wallis and Futuna", "681"});
            put("YE", new String[] {"Yemen", "967"});
            put("ZM", new String[] {"Zambia", "260"});
            // Each key appears once in this block. A repeated put with the same key would silently
            // replace the earlier array, because HashMap.put overwrites existing values.
            put("ZW", new String[] {"Zimbabwe", "263"});
        }
    };
    
    /**
     * Package-private entry point. The context must be non-null, because its system service is
     * fetched and cast straight away. The MCC lookup is tried before the ISO lookup, so a SIM
     * whose MCC is in the small table gets its answer from that table.
     */
    static String getCallingCode(Context context) {
        
        // check country calling code from SIM card
        String callingCode = null;
        // The same TelephonyManager serves both lookups below.
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator yields the MCC followed by the MNC, for example "310260". The first three
        // characters are the MCC.
        String mccMnc = tm.getSimOperator();
        // The null and length checks keep substring(0, 3) from throwing when there is no SIM
        // operator or the string is shorter than three characters. In that case callingCode stays
        // null and the ISO fallback runs.
        if ((mccMnc != null) && (mccMnc.length() >= 3)) {
            // Only the MCC part is looked up; the MNC digits after index 3 are ignored.
            callingCode = getCallingCodeByMcc(mccMnc.substring(0, 3));
        }
        
        // check country calling code from SIM card's country
        if (callingCode == null) {
            // This line is reached only when the MCC lookup produced nothing, either because the
            // operator string was too short or because its MCC is not one of the four keys.
            String countryIso = tm.getSimCountryIso();
            // A null ISO value skips the lookup, and the method then returns null.
            if (countryIso != null) {
                callingCode = getCallingCodeByCountry(countryIso.toUpperCase(Locale.US));
            }
        }
        
        // keep digits only
        if (callingCode != null) {
            // The pattern \D matches any non-digit, so spaces inside a stored code vanish: "1 268"
            // becomes "1268". Values without spaces, such as "44", pass through unchanged.
            callingCode = callingCode.replaceAll("\\D", "");
        }
        // The result is null when neither lookup matched. Otherwise it is a non-empty string of
        // digits taken from one of the two tables.
        return callingCode;
    }
    
    /**
     * A private helper over mccCallingCodes. It is called only with the three-character prefix
     * that getCallingCode cuts from the operator string.
     */
    private static String getCallingCodeByMcc(String mcc) {
        // HashMap.get returns null for any key not in the table, and getCallingCode treats that
        // null as the signal to try the ISO table.
        return mccCallingCodes.get(mcc);
    }
    
    /**
     * Expects an upper-case two-letter ISO code; a lower-case or unknown code gives null.
     */
    private static String getCallingCodeByCountry(String iso2Char) {
        // The array returned here is the one stored in the map. A caller that wrote into it would
        // change the table for every later lookup.
        String[] values = countryIsoNameItuMap.get(iso2Char);
        // Index 1 is the calling code, which may still contain a space at this point. For example,
        // "BS" returns "1 242", and getCallingCode strips the space afterwards.
        return (values != null) ? values[1] : null;
    }

}

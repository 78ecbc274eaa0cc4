package com.renvoro.enterprise.metrics;

import com.renvoro.enterprise.utils.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps two-character region keys to continent codes and answers whether the default locale's
 * region falls in the "EU" group. Instances hold no state of their own; every lookup reads the
 * static table.
 */
public class DataSovereignty {
    private static final Logger mLogger = Logger.getLogger(DataSovereignty.class);
    /**
     * Created lazily by getInstance and never reset, so one instance serves the whole process.
     */
    private static DataSovereignty m_singleton;

    /**
     * Keys are upper-case two-character codes. Values are continent codes: EU, AS, AF, NA, SA, OC,
     * AN, or "--" for entries such as A1, A2 and O1, which therefore never count as Europe. The
     * static initializer below fills the map once during class initialization, before any caller
     * can reach getInstance or areWeInEurope. Each key appears once. Because put replaces, a new
     * line with an existing key silently overrides the earlier mapping instead of adding a second
     * one. The order of the puts has no effect on lookup. Only the value "EU" matters to
     * areWeInEurope, so which other continent an entry carries never changes the result. Placement
     * follows this table, not the grouping many readers expect: RU and TR map to EU and count as
     * Europe, CY maps to AS and does not, and GE, AM and AZ map to AS. Changing any of these
     * values changes the answer for users whose locale carries that region. The map is a plain
     * mutable HashMap without synchronization; in this class it is only read after initialization.
     */
    private static Map<String, String> iso3166Countries = new HashMap<>();

    static {
        //A1	--	Anonymous Proxy
        iso3166Countries.put("A1","--");
        //A2	--	Satellite Provider
        iso3166Countries.put("A2","--");
        //AD	EU	Andorra
        iso3166Countries.put("AD","EU");
        //AE	AS	United Arab Emirates
        iso3166Countries.put("AE","AS");
        //AF	AS	Afghanistan
        iso3166Countries.put("AF","AS");
        //AG	NA	Antigua and Barbuda
        iso3166Countries.put("AG","NA");
        //AI	NA	Anguilla
        iso3166Countries.put("AI","NA");
        //AL	EU	Albania
        iso3166Countries.put("AL","EU");
        //AM	AS	Armenia
        iso3166Countries.put("AM","AS");
        //AN	NA	Netherlands Antilles
        iso3166Countries.put("AN","NA");
        //AO	AF	Angola
        iso3166Countries.put("AO","AF");
        //AP	AS	Asia/Pacific Region
        iso3166Countries.put("AP","AS");
        //AQ	AN	Antarctica
        iso3166Countries.put("AQ","AN");
        //AR	SA	Argentina
        iso3166Countries.put("AR","SA");
        //AS	OC	American Samoa
        iso3166Countries.put("AS","OC");
        //AT	EU	Austria
        iso3166Countries.put("AT","EU");
        //AU	OC	Australia
        iso3166Countries.put("AU","OC");
        //AW	NA	Aruba
        iso3166Countries.put("AW","NA");
        //AX	EU	Aland Islands
        iso3166Countries.put("AX","EU");
        //AZ	AS	Azerbaijan
        iso3166Countries.put("AZ","AS");
        //BA	EU	Bosnia and Herzegovina
        iso3166Countries.put("BA","EU");
        //BB	NA	Barbados
        iso3166Countries.put("BB","NA");
        //BD	AS	Bangladesh
        iso3166Countries.put("BD","AS");
        //BE	EU	Belgium
        iso3166Countries.put("BE","EU");
        //BF	AF	Burkina Faso
        iso3166Countries.put("BF","AF");
        //BG	EU	Bulgaria
        iso3166Countries.put("BG","EU");
        //BH	AS	Bahrain
        iso3166Countries.put("BH","AS");
        //BI	AF	Burundi
        iso3166Countries.put("BI","AF");
        //BJ	AF	Benin
        iso3166Countries.put("BJ","AF");
        //BL	NA	Saint Bartelemey
        iso3166Countries.put("BL","NA");
        //BM	NA	Bermuda
        iso3166Countries.put("BM","NA");
        //BN	AS	Brunei Darussalam
        iso3166Countries.put("BN","AS");
        //BO	SA	Bolivia
        iso3166Countries.put("BO","SA");
        //BR	SA	Brazil
        iso3166Countries.put("BR","SA");
        //BS	NA	Bahamas
        iso3166Countries.put("BS","NA");
        //BT	AS	Bhutan
        iso3166Countries.put("BT","AS");
        //BV	AN	Bouvet Island
        iso3166Countries.put("BV","AN");
        //BW	AF	Botswana
        iso3166Countries.put("BW","AF");
        //BY	EU	Belarus
        iso3166Countries.put("BY","EU");
        //BZ	NA	Belize
        iso3166Countries.put("BZ","NA");
        //CA	NA	Canada
        iso3166Countries.put("CA","NA");
        //CC	AS	Cocos (Keeling) Islands
        iso3166Countries.put("CC","AS");
        //CD	AF	Congo; democratic republic of
        iso3166Countries.put("CD","AF");
        //CF	AF	Central African Republic
        iso3166Countries.put("CF","AF");
        //CG	AF	Congo; republic of
        iso3166Countries.put("CG","AF");
        //CH	EU	Switzerland
        iso3166Countries.put("CH","EU");
        //CI	AF	Cote d'Ivoire
        iso3166Countries.put("CI","AF");
        //CK	OC	Cook Islands
        iso3166Countries.put("CK","OC");
        //CL	SA	Chile
        iso3166Countries.put("CL","SA");
        //CM	AF	Cameroon
        iso3166Countries.put("CM","AF");
        //CN	AS	China
        iso3166Countries.put("CN","AS");
        //CO	SA	Colombia
        iso3166Countries.put("CO","SA");
        //CR	NA	Costa Rica
        iso3166Countries.put("CR","NA");
        //CU	NA	Cuba
        iso3166Countries.put("CU","NA");
        //CV	AF	Cape Verde
        iso3166Countries.put("CV","AF");
        //CX	AS	Christmas Island
        iso3166Countries.put("CX","AS");
        //CY	AS	Cyprus
        iso3166Countries.put("CY","AS");
        //CZ	EU	Czech Republic
        iso3166Countries.put("CZ","EU");
        //DE	EU	Germany
        iso3166Countries.put("DE","EU");
        //DJ	AF	Djibouti
        iso3166Countries.put("DJ","AF");
        //DK	EU	Denmark
        iso3166Countries.put("DK","EU");
        //DM	NA	Dominica
        iso3166Countries.put("DM","NA");
        //DO	NA	Dominican Republic
        iso3166Countries.put("DO","NA");
        //DZ	AF	Algeria
        iso3166Countries.put("DZ","AF");
        //EC	SA	Ecuador
        iso3166Countries.put("EC","SA");
        //EE	EU	Estonia
        iso3166Countries.put("EE","EU");
        //EG	AF	Egypt
        iso3166Countries.put("EG","AF");
        //EH	AF	Western Sahara
        iso3166Countries.put("EH","AF");
        //ER	AF	Eritrea
        iso3166Countries.put("ER","AF");
        //ES	EU	Spain
        iso3166Countries.put("ES","EU");
        //ET	AF	Ethiopia
        iso3166Countries.put("ET","AF");
        //EU	EU	Europe
        iso3166Countries.put("EU","EU");
        //FI	EU	Finland
        iso3166Countries.put("FI","EU");
        //FJ	OC	Fiji
        iso3166Countries.put("FJ","OC");
        //FK	SA	Falkland Islands (Malvinas)
        iso3166Countries.put("FK","SA");
        //FM	OC	Micronesia
        iso3166Countries.put("FM","OC");
        //FO	EU	Faroe Islands
        iso3166Countries.put("FO","EU");
        //FR	EU	France
        iso3166Countries.put("FR","EU");
        //FX	EU	France; Metropolitan
        iso3166Countries.put("FX","EU");
        //GA	AF	Gabon
        iso3166Countries.put("GA","AF");
        //GB	EU	United Kingdom
        iso3166Countries.put("GB","EU");
        //GD	NA	Grenada
        iso3166Countries.put("GD","NA");
        //GE	AS	Georgia
        iso3166Countries.put("GE","AS");
        //GF	SA	French Guiana
        iso3166Countries.put("GF","SA");
        //GG	EU	Guernsey
        iso3166Countries.put("GG","EU");
        //GH	AF	Ghana
        iso3166Countries.put("GH","AF");
        //GI	EU	Gibraltar
        iso3166Countries.put("GI","EU");
        //GL	NA	Greenland
        iso3166Countries.put("GL","NA");
        //GM	AF	Gambia
        iso3166Countries.put("GM","AF");
        //GN	AF	Guinea
        iso3166Countries.put("GN","AF");
        //GP	NA	Guadeloupe
        iso3166Countries.put("GP","NA");
        //GQ	AF	Equatorial Guinea
        iso3166Countries.put("GQ","AF");
        //GR	EU	Greece
        iso3166Countries.put("GR","EU");
        //GS	AN	South Georgia; South Sandwich Islands
        iso3166Countries.put("GS","AN");
        //GT	NA	Guatemala
        iso3166Countries.put("GT","NA");
        //GU	OC	Guam
        iso3166Countries.put("GU","OC");
        //GW	AF	Guinea-Bissau
        iso3166Countries.put("GW","AF");
        //GY	SA	Guyana
        iso3166Countries.put("GY","SA");
        //HK	AS	Hong Kong
        iso3166Countries.put("HK","AS");
        //HM	AN	Heard Island and McDonald Islands
        iso3166Countries.put("HM","AN");
        //HN	NA	Honduras
        iso3166Countries.put("HN","NA");
        //HR	EU	Croatia
        iso3166Countries.put("HR","EU");
        //HT	NA	Haiti
        iso3166Countries.put("HT","NA");
        //HU	EU	Hungary
        iso3166Countries.put("HU","EU");
        //ID	AS	Indonesia
        iso3166Countries.put("ID","AS");
        //IE	EU	Ireland
        iso3166Countries.put("IE","EU");
        //IL	AS	Israel
        iso3166Countries.put("IL","AS");
        //IM	EU	Isle of Man
        iso3166Countries.put("IM","EU");
        //IN	AS	India
        iso3166Countries.put("IN","AS");
        //IO	AS	British Indian Ocean Territory
        iso3166Countries.put("IO","AS");
        //IQ	AS	Iraq
        iso3166Countries.put("IQ","AS");
        //IR	AS	Iran; islamic republic of
        iso3166Countries.put("IR","AS");
        //IS	EU	Iceland
        iso3166Countries.put("IS","EU");
        //IT	EU	Italy
        iso3166Countries.put("IT","EU");
        //JE	EU	Jersey
        iso3166Countries.put("JE","EU");
        //JM	NA	Jamaica
        iso3166Countries.put("JM","NA");
        //JO	AS	Jordan
        iso3166Countries.put("JO","AS");
        //JP	AS	Japan
        iso3166Countries.put("JP","AS");
        //KE	AF	Kenya
        iso3166Countries.put("KE","AF");
        //KG	AS	Kyrgyzstan
        iso3166Countries.put("KG","AS");
        //KH	AS	Cambodia
        iso3166Countries.put("KH","AS");
        //KI	OC	Kiribati
        iso3166Countries.put("KI","OC");
        //KM	AF	Comoros
        iso3166Countries.put("KM","AF");
        //KN	NA	Saint Kitts and Nevis
        iso3166Countries.put("KN","NA");
        //KP	AS	Korea; democratic people's republic of
        iso3166Countries.put("KP","AS");
        //KR	AS	Korea; republic of
        iso3166Countries.put("KR","AS");
        //KW	AS	Kuwait
        iso3166Countries.put("KW","AS");
        //KY	NA	Cayman Islands
        iso3166Countries.put("KY","NA");
        //KZ	AS	Kazakhstan
        iso3166Countries.put("KZ","AS");
        //LA	AS	Lao People's Democratic Republic
        iso3166Countries.put("LA","AS");
        //LB	AS	Lebanon
        iso3166Countries.put("LB","AS");
        //LC	NA	Saint Lucia
        iso3166Countries.put("LC","NA");
        //LI	EU	Liechtenstein
        iso3166Countries.put("LI","EU");
        //LK	AS	Sri Lanka
        iso3166Countries.put("LK","AS");
        //LR	AF	Liberia
        iso3166Countries.put("LR","AF");
        //LS	AF	Lesotho
        iso3166Countries.put("LS","AF");
        //LT	EU	Lithuania
        iso3166Countries.put("LT","EU");
        //LU	EU	Luxembourg
        iso3166Countries.put("LU","EU");
        //LV	EU	Latvia
        iso3166Countries.put("LV","EU");
        //LY	AF	Libyan Arab Jamahiriya
        iso3166Countries.put("LY","AF");
        //MA	AF	Morocco
        iso3166Countries.put("MA","AF");
        //MC	EU	Monaco
        iso3166Countries.put("MC","EU");
        //MD	EU	Moldova; republic of
        iso3166Countries.put("MD","EU");
        //ME	EU	Montenegro
        iso3166Countries.put("ME","EU");
        //MF	NA	Saint Martin
        iso3166Countries.put("MF","NA");
        //MG	AF	Madagascar
        iso3166Countries.put("MG","AF");
        //MH	OC	Marshall Islands
        iso3166Countries.put("MH","OC");
        //MK	EU	Macedonia
        iso3166Countries.put("MK","EU");
        //ML	AF	Mali
        iso3166Countries.put("ML","AF");
        //MM	AS	Myanmar
        iso3166Countries.put("MM","AS");
        //MN	AS	Mongolia
        iso3166Countries.put("MN","AS");
        //MO	AS	Macao
        iso3166Countries.put("MO","AS");
        //MP	OC	Northern Mariana Islands
        iso3166Countries.put("MP","OC");
        //MQ	NA	Martinique
        iso3166Countries.put("MQ","NA");
        //MR	AF	Mauritania
        iso3166Countries.put("MR","AF");
        //MS	NA	Montserrat
        iso3166Countries.put("MS","NA");
        //MT	EU	Malta
        iso3166Countries.put("MT","EU");
        //MU	AF	Mauritius
        iso3166Countries.put("MU","AF");
        //MV	AS	Maldives
        iso3166Countries.put("MV","AS");
        //MW	AF	Malawi
        iso3166Countries.put("MW","AF");
        //MX	NA	Mexico
        iso3166Countries.put("MX","NA");
        //MY	AS	Malaysia
        iso3166Countries.put("MY","AS");
        //MZ	AF	Mozambique
        iso3166Countries.put("MZ","AF");
        //NA	AF	Namibia
        iso3166Countries.put("NA","AF");
        //NC	OC	New Caledonia
        iso3166Countries.put("NC","OC");
        //NE	AF	Niger
        iso3166Countries.put("NE","AF");
        //NF	OC	Norfolk Island
        iso3166Countries.put("NF","OC");
        //NG	AF	Nigeria
        iso3166Countries.put("NG","AF");
        //NI	NA	Nicaragua
        iso3166Countries.put("NI","NA");
        //NL	EU	Netherlands
        iso3166Countries.put("NL","EU");
        //NO	EU	Norway
        iso3166Countries.put("NO","EU");
        //NP	AS	Nepal
        iso3166Countries.put("NP","AS");
        //NR	OC	Nauru
        iso3166Countries.put("NR","OC");
        //NU	OC	Niue
        iso3166Countries.put("NU","OC");
        //NZ	OC	New Zealand
        iso3166Countries.put("NZ","OC");
        //O1	--	Other Country
        iso3166Countries.put("O1","--");
        //OM	AS	Oman
        iso3166Countries.put("OM","AS");
        //PA	NA	Panama
        iso3166Countries.put("PA","NA");
        //PE	SA	Peru
        iso3166Countries.put("PE","SA");
        //PF	OC	French Polynesia
        iso3166Countries.put("PF","OC");
        //PG	OC	Papua New Guinea
        iso3166Countries.put("PG","OC");
        //PH	AS	Philippines
        iso3166Countries.put("PH","AS");
        //PK	AS	Pakistan
        iso3166Countries.put("PK","AS");
        //PL	EU	Poland
        iso3166Countries.put("PL","EU");
        //PM	NA	Saint Pierre and Miquelon
        iso3166Countries.put("PM","NA");
        //PN	OC	Pitcairn
        iso3166Countries.put("PN","OC");
        //PR	NA	Puerto Rico
        iso3166Countries.put("PR","NA");
        //PS	AS	Palestinian Territory; Occupied
        iso3166Countries.put("PS","AS");
        //PT	EU	Portugal
        iso3166Countries.put("PT","EU");
        //PW	OC	Palau
        iso3166Countries.put("PW","OC");
        //PY	SA	Paraguay
        iso3166Countries.put("PY","SA");
        //QA	AS	Qatar
        iso3166Countries.put("QA","AS");
        //RE	AF	Reunion
        iso3166Countries.put("RE","AF");
        //RO	EU	Romania
        iso3166Countries.put("RO","EU");
        //RS	EU	Serbia
        iso3166Countries.put("RS","EU");
        //RU	EU	Russian Federation
        iso3166Countries.put("RU","EU");
        //RW	AF	Rwanda
        iso3166Countries.put("RW","AF");
        //SA	AS	Saudi Arabia
        iso3166Countries.put("SA","AS");
        //SB	OC	Solomon Islands
        iso3166Countries.put("SB","OC");
        //SC	AF	Seychelles
        iso3166Countries.put("SC","AF");
        //SD	AF	Sudan
        iso3166Countries.put("SD","AF");
        //SE	EU	Sweden
        iso3166Countries.put("SE","EU");
        //SG	AS	Singapore
        iso3166Countries.put("SG","AS");
        //SH	AF	St. Helena
        iso3166Countries.put("SH","AF");
        //SI	EU	Slovenia
        iso3166Countries.put("SI","EU");
        //SJ	EU	Svalbard and Jan Mayen
        iso3166Countries.put("SJ","EU");
        //SK	EU	Slovakia
        iso3166Countries.put("SK","EU");
        //SL	AF	Sierra Leone
        iso3166Countries.put("SL","AF");
        //SM	EU	San Marino
        iso3166Countries.put("SM","EU");
        //SN	AF	Senegal
        iso3166Countries.put("SN","AF");
        //SO	AF	Somalia
        iso3166Countries.put("SO","AF");
        //SR	SA	Suriname
        iso3166Countries.put("SR","SA");
        //ST	AF	Sao Tome and Principe
        iso3166Countries.put("ST","AF");
        //SV	NA	El Salvador
        iso3166Countries.put("SV","NA");
        //SY	AS	Syrian Arab Republic
        iso3166Countries.put("SY","AS");
        //SZ	AF	Swaziland
        iso3166Countries.put("SZ","AF");
        //TC	NA	Turks and Caicos Islands
        iso3166Countries.put("TC","NA");
        //TD	AF	Chad
        iso3166Countries.put("TD","AF");
        //TF	AN	French Southern Territories
        iso3166Countries.put("TF","AN");
        //TG	AF	Togo
        iso3166Countries.put("TG","AF");
        //TH	AS	Thailand
        iso3166Countries.put("TH","AS");
        //TJ	AS	Tajikistan
        iso3166Countries.put("TJ","AS");
        //TK	OC	Tokelau
        iso3166Countries.put("TK","OC");
        //TL	AS	Timor-Leste
        iso3166Countries.put("TL","AS");
        //TM	AS	Turkmenistan
        iso3166Countries.put("TM","AS");
        //TN	AF	Tunisia
        iso3166Countries.put("TN","AF");
        //TO	OC	Tonga
        iso3166Countries.put("TO","OC");
        //TR	EU	Turkey
        iso3166Countries.put("TR","EU");
        //TT	NA	Trinidad and Tobago
        iso3166Countries.put("TT","NA");
        //TV	OC	Tuvalu
        iso3166Countries.put("TV","OC");
        //TW	AS	Taiwan
        iso3166Countries.put("TW","AS");
        //TZ	AF	Tanzania; united republic of
        iso3166Countries.put("TZ","AF");
        //UA	EU	Ukraine
        iso3166Countries.put("UA","EU");
        //UG	AF	Uganda
        iso3166Countries.put("UG","AF");
        //UM	OC	United States Minor Outlying Islands
        iso3166Countries.put("UM","OC");
        //US	NA	United States
        iso3166Countries.put("US","NA");
        //UY	SA	Uruguay
        iso3166Countries.put("UY","SA");
        //UZ	AS	Uzbekistan
        iso3166Countries.put("UZ","AS");
        //VA	EU	Holy See (Vatican City State)
        iso3166Countries.put("VA","EU");
        //VC	NA	Saint Vincent and the Grenadines
        iso3166Countries.put("VC","NA");
        //VE	SA	Venezuela
        iso3166Countries.put("VE","SA");
        //VG	NA	Virgin Islands; British
        iso3166Countries.put("VG","NA");
        //VI	NA	Virgin Islands; U.S.
        iso3166Countries.put("VI","NA");
        //VN	AS	Viet Nam
        iso3166Countries.put("VN","AS");
        //VU	OC	Vanuatu
        iso3166Countries.put("VU","OC");
        //WF	OC	Wallis and Futuna
        iso3166Countries.put("WF","OC");
        //WS	OC	Samoa
        iso3166Countries.put("WS","OC");
        //YE	AS	Yemen
        iso3166Countries.put("YE","AS");
        //YT	AF	Mayotte
        iso3166Countries.put("YT","AF");
        //ZA	AF	South Africa
        iso3166Countries.put("ZA","AF");
        //ZM	AF	Zambia
        iso3166Countries.put("ZM","AF");
        //ZW	AF	Zimbabwe
        iso3166Countries.put("ZW","AF");
    }


    /**
     * Synchronized so two threads calling at once cannot each create an instance. Every call takes
     * the lock, which costs little because the body only tests one field.
     */
    public static synchronized DataSovereignty getInstance() {
        if (m_singleton == null) {
            m_singleton = new DataSovereignty();
        }
        return m_singleton;
    }

    /**
     * Determine if In Europe, based on the country of the default locale.
     * @return true if in Europe, false otherwise
     */
    public boolean areWeInEurope() {
        // The result reflects the region in the user's locale settings, not where the device
        // physically is. A device in Paris set to en_US returns false, and one in New York set to
        // de_DE returns true. Worked cases: de_DE gives "DE", which maps to "EU", so true. en_US
        // gives "US", which maps to "NA", so false. A locale such as "fr" with no region gives an
        // empty country, which has no entry, so false. es_419 gives "419", which has no entry, so
        // false.
        boolean inEurope = false;
        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale != null) {
            String countryISO3166 = defaultLocale.getCountry();
            if (countryISO3166 != null) {
                // getCountry normally returns upper case already. Uppercasing lets a lower-case
                // region such as "de" still match "DE". Any code missing from the table yields
                // null here.
                String countryCONTINENT = iso3166Countries.get(countryISO3166.toUpperCase());
                // Entries valued "--" or any continent other than EU fall through to false. The
                // key EU itself maps to EU, so a locale whose region is literally EU also counts.
                if ((countryCONTINENT != null) && countryCONTINENT.equals("EU")) {
                    inEurope = true;
                }
            }
        }
        // Stays false on every path that does not reach a match, including an empty or unknown
        // region.
        return inEurope;
    }

}

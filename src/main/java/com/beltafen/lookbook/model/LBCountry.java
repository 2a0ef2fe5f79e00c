/*
 * Maps country and region display names to fixed integer keys and back, with 231 public int
 * constants as the vocabulary shared by two static lookups. getCountryKey runs an exact,
 * case-sensitive string comparison down a chain of conditionals and yields the matching constant
 * or -1. getCountryFromKey switches on an int and yields the matching name or an empty string.
 * Nothing is stored between calls and the methods can be called in any order. Each entry is
 * written in three places: the constant, its line in the chain and its case in the switch. All
 * three must change together to keep round trips such as "Canada" to 3 and back intact.
 */
package com.beltafen.lookbook.model;

/**
 * Static utility class for determining country from key
 * and key from country.
 *
 */
public class LBCountry {
	/**
	 * Keys are plain ints rather than an enum, so any int can be passed to getCountryFromKey. The
	 * values assigned here run from 1 to 238, and 0 and negative numbers are never used, which is
	 * why getCountryKey can return -1 as its not-found result without clashing with a real key.
	 */
	public static final int COUNTRY_KEY_UNITED_KINGDOM = 1;
	/**
	 * getCountryKey returns 2 only for the exact text "United States". Abbreviations such as "US"
	 * or "USA" are not in the chain and yield -1, because each key has exactly one accepted
	 * spelling and no aliases are checked.
	 */
	public static final int COUNTRY_KEY_UNITED_STATES = 2;	
	public static final int COUNTRY_KEY_CANADA = 3;
	public static final int COUNTRY_KEY_MEXICO = 4;
	public static final int COUNTRY_KEY_BERMUDA = 5;
	public static final int COUNTRY_KEY_SWEDEN = 6;
	public static final int COUNTRY_KEY_ITALY = 7;
	/**
	 * Non-country entries such as this one and EUROPE (72) share the key space with countries.
	 * Both methods handle them the same way, through the names "Satellite Provider" and "Europe",
	 * so a key alone does not tell a caller whether it denotes a country.
	 */
	public static final int COUNTRY_KEY_SATELLITE_PROVIDER = 8;
	public static final int COUNTRY_KEY_PUERTO_RICO = 9;
	/**
	 * The value 10 is skipped, as are 64, 89, 169, 184, 189 and 234, which gives seven gaps in 1
	 * to 238 and 231 keys in use. No constant holds these values, so getCountryFromKey returns ""
	 * for them. getCountryKey can never produce them either, because it only ever returns one of
	 * these constants or -1.
	 */
	public static final int COUNTRY_KEY_INDIA = 11;
	public static final int COUNTRY_KEY_GERMANY = 12;
	public static final int COUNTRY_KEY_IRAN = 13;
	public static final int COUNTRY_KEY_BOLIVIA = 14;
	public static final int COUNTRY_KEY_NIGERIA = 15;
	public static final int COUNTRY_KEY_NETHERLANDS = 16;
	public static final int COUNTRY_KEY_FRANCE = 17;
	public static final int COUNTRY_KEY_ISRAEL = 18;
	public static final int COUNTRY_KEY_SPAIN = 19;
	public static final int COUNTRY_KEY_CHILE = 20;
	public static final int COUNTRY_KEY_BAHAMAS = 21;
	public static final int COUNTRY_KEY_ARGENTINA = 22;
	public static final int COUNTRY_KEY_DOMINICA = 23;
	public static final int COUNTRY_KEY_BELGIUM = 24;
	public static final int COUNTRY_KEY_IRELAND = 25;
	public static final int COUNTRY_KEY_BELIZE = 26;
	public static final int COUNTRY_KEY_BRAZIL = 27;
	public static final int COUNTRY_KEY_SWITZERLAND = 28;
	public static final int COUNTRY_KEY_SOUTH_AFRICA = 29;
	public static final int COUNTRY_KEY_EGYPT = 30;
	public static final int COUNTRY_KEY_SEYCHELLES = 31;
	public static final int COUNTRY_KEY_TANZANIA = 32;
	public static final int COUNTRY_KEY_COMOROS = 33;
	public static final int COUNTRY_KEY_KENYA = 34;
	public static final int COUNTRY_KEY_RWANDA = 35;
	public static final int COUNTRY_KEY_ALGERIA = 36;
	public static final int COUNTRY_KEY_GHANA = 37;
	/**
	 * getCountryKey finds 38 only for the exact text "Cote D'Ivoire", with a capital D and a plain
	 * ASCII apostrophe. A lowercase d or a typographic apostrophe yields -1, because String.equals
	 * compares every character and its case. getCountryFromKey(38) returns that same exact text,
	 * so the round trip holds for it.
	 */
	public static final int COUNTRY_KEY_COTE_D_IVOIRE = 38;
	public static final int COUNTRY_KEY_SUDAN = 39;
	public static final int COUNTRY_KEY_CAMEROON = 40;
	public static final int COUNTRY_KEY_UGANDA = 41;
	public static final int COUNTRY_KEY_NIGER = 42;
	public static final int COUNTRY_KEY_LESOTHO = 43;
	public static final int COUNTRY_KEY_MALI = 44;
	public static final int COUNTRY_KEY_BURKINA_FASO = 45;
	public static final int COUNTRY_KEY_SWAZILAND = 46;
	public static final int COUNTRY_KEY_MADAGASCAR = 47;
	public static final int COUNTRY_KEY_ANGOLA = 48;
	public static final int COUNTRY_KEY_NAMIBIA = 49;
	public static final int COUNTRY_KEY_MOROCCO = 50;
	public static final int COUNTRY_KEY_SIERRA_LEONE = 51;
	public static final int COUNTRY_KEY_GABON = 52;
	public static final int COUNTRY_KEY_MAURITIUS = 53;
	public static final int COUNTRY_KEY_TOGO = 54;
	public static final int COUNTRY_KEY_LIBYAN_ARAB_JAMAHIRIYA = 55;
	public static final int COUNTRY_KEY_SENEGAL = 56;
	public static final int COUNTRY_KEY_REUNION = 57;
	public static final int COUNTRY_KEY_ZIMBABWE = 58;
	public static final int COUNTRY_KEY_MOZAMBIQUE = 59;
	public static final int COUNTRY_KEY_MALAWI = 60;
	public static final int COUNTRY_KEY_CAPE_VERDE = 61;
	public static final int COUNTRY_KEY_ZAMBIA = 62;
	public static final int COUNTRY_KEY_EQUATORIAL_GUINEA = 63;
	public static final int COUNTRY_KEY_BOTSWANA = 65;
	public static final int COUNTRY_KEY_LIBERIA = 66;
	public static final int COUNTRY_KEY_CENTRAL_AFRICAN_REPUBLIC = 67;
	public static final int COUNTRY_KEY_CONGO = 68;
	public static final int COUNTRY_KEY_GAMBIA = 69;
	public static final int COUNTRY_KEY_BENIN = 70;
	public static final int COUNTRY_KEY_TUNISIA = 71;
	/**
	 * getCountryFromKey(72) returns "Europe" in the same way it returns a country name. Code that
	 * shows the result as a country therefore shows a continent-level label for this key.
	 */
	public static final int COUNTRY_KEY_EUROPE = 72;
	public static final int COUNTRY_KEY_JAPAN = 73;
	public static final int COUNTRY_KEY_AUSTRALIA = 74;
	public static final int COUNTRY_KEY_THAILAND = 75;
	public static final int COUNTRY_KEY_CHINA = 76;
	public static final int COUNTRY_KEY_MALAYSIA = 77;
	public static final int COUNTRY_KEY_PAKISTAN = 78;
	public static final int COUNTRY_KEY_NEW_ZEALAND = 79;
	public static final int COUNTRY_KEY_KOREA = 80;
	public static final int COUNTRY_KEY_HONG_KONG = 81;
	public static final int COUNTRY_KEY_SINGAPORE = 82;
	public static final int COUNTRY_KEY_BANGLADESH = 83;
	public static final int COUNTRY_KEY_INDONESIA = 84;
	public static final int COUNTRY_KEY_PHILIPPINES = 85;
	public static final int COUNTRY_KEY_TAIWAN = 86;
	public static final int COUNTRY_KEY_AFGHANISTAN = 87;
	public static final int COUNTRY_KEY_VIETNAM = 88;
	public static final int COUNTRY_KEY_PANAMA = 90;
	public static final int COUNTRY_KEY_NEW_CALEDONIA = 91;
	public static final int COUNTRY_KEY_BRUNEI_DARUSSALAM = 92;
	public static final int COUNTRY_KEY_GREECE = 93;
	public static final int COUNTRY_KEY_SAUDI_ARABIA = 94;
	public static final int COUNTRY_KEY_POLAND = 95;
	public static final int COUNTRY_KEY_MONTENEGRO = 96;
	public static final int COUNTRY_KEY_CZECH_REPUBLIC = 97;
	public static final int COUNTRY_KEY_RUSSIAN_FEDERATION = 98;
	public static final int COUNTRY_KEY_CYPRUS = 99;
	public static final int COUNTRY_KEY_NORWAY = 100;
	public static final int COUNTRY_KEY_AUSTRIA = 101;
	public static final int COUNTRY_KEY_UKRAINE = 102;
	public static final int COUNTRY_KEY_TAJIKISTAN = 103;
	public static final int COUNTRY_KEY_DENMARK = 104;
	public static final int COUNTRY_KEY_PORTUGAL = 105;
	public static final int COUNTRY_KEY_TURKEY = 106;
	public static final int COUNTRY_KEY_GEORGIA = 107;
	public static final int COUNTRY_KEY_BELARUS = 108;
	public static final int COUNTRY_KEY_IRAQ = 109;
	public static final int COUNTRY_KEY_ARMENIA = 110;
	public static final int COUNTRY_KEY_LEBANON = 111;
	public static final int COUNTRY_KEY_MOLDOVA = 112;
	public static final int COUNTRY_KEY_BULGARIA = 113;
	public static final int COUNTRY_KEY_FINLAND = 114;
	public static final int COUNTRY_KEY_OMAN = 115;
	public static final int COUNTRY_KEY_LATVIA = 116;
	public static final int COUNTRY_KEY_KAZAKHSTAN = 117;
    public static final int COUNTRY_KEY_ESTONIA = 118;
    public static final int COUNTRY_KEY_SLOVAKIA = 119;
    public static final int COUNTRY_KEY_HUNGARY = 120;
    public static final int COUNTRY_KEY_KUWAIT = 121;
    public static final int COUNTRY_KEY_ALBANIA = 122;
    public static final int COUNTRY_KEY_LITHUANIA = 123;
    public static final int COUNTRY_KEY_SAN_MARINO = 124;
	public static final int COUNTRY_KEY_ROMANIA = 125;
	public static final int COUNTRY_KEY_SERBIA = 126;
	public static final int COUNTRY_KEY_LUXEMBOURG = 127;
	public static final int COUNTRY_KEY_ICELAND = 128;
	public static final int COUNTRY_KEY_BOSNIA_AND_HERZGOVINA = 129;
	public static final int COUNTRY_KEY_UNITED_ARAB_EMIRATES = 130;
	public static final int COUNTRY_KEY_COSTA_RICA = 131;
	public static final int COUNTRY_KEY_MACEDONIA = 132;
	public static final int COUNTRY_KEY_MALTA = 133;
	public static final int COUNTRY_KEY_SLOVENIA = 134;
	public static final int COUNTRY_KEY_FALKLAND_ISLANDS_MALVINAS = 135;
	public static final int COUNTRY_KEY_BAHRAIN = 136;
	public static final int COUNTRY_KEY_UZBEKISTAN = 137;
	public static final int COUNTRY_KEY_AZERBAIJAN = 138;
	public static final int COUNTRY_KEY_MONACO = 139;
	public static final int COUNTRY_KEY_HAITI = 140;
	public static final int COUNTRY_KEY_GUAM = 141;
	public static final int COUNTRY_KEY_JAMAICA = 142;
	public static final int COUNTRY_KEY_MICRONESIA = 143;
	public static final int COUNTRY_KEY_ECUADOR = 144;
	public static final int COUNTRY_KEY_COLOMBIA = 145;
	public static final int COUNTRY_KEY_PERU = 146;
	public static final int COUNTRY_KEY_CAYMAN_ISLANDS = 147;
	public static final int COUNTRY_KEY_HONDURAS = 148;
	public static final int COUNTRY_KEY_NETHERLANDS_ANTILLES = 149;
	public static final int COUNTRY_KEY_YEMEN = 150;
	public static final int COUNTRY_KEY_VIRGIN_ISLANDS = 151;
	public static final int COUNTRY_KEY_SAINT_LUCIA = 152;
	public static final int COUNTRY_KEY_SYRIA = 153;
	public static final int COUNTRY_KEY_NICARAGUA = 154;	
	public static final int COUNTRY_KEY_DOMINICAN_REPUBLIC = 155;
	public static final int COUNTRY_KEY_GUATEMALA = 156;
	public static final int COUNTRY_KEY_VENEZUELA = 157;
	public static final int COUNTRY_KEY_HEARD_ISLAND_AND_MCDONALD_ISLANDS = 158;
	public static final int COUNTRY_KEY_URUGUAY = 159;
	public static final int COUNTRY_KEY_JORDAN = 160;
	public static final int COUNTRY_KEY_EL_SALVADOR = 161;
	public static final int COUNTRY_KEY_TRINIDAD_AND_TOBAGO = 162;
	public static final int COUNTRY_KEY_SRI_LANKA = 163;	
	public static final int COUNTRY_KEY_BOUVET_ISLAND = 164;
	public static final int COUNTRY_KEY_MARSHALL_ISLANDS = 165;
	public static final int COUNTRY_KEY_COOK_ISLANDS = 166;
	public static final int COUNTRY_KEY_GIBRALTAR = 167;
	public static final int COUNTRY_KEY_PARAGUAY = 168;
	public static final int COUNTRY_KEY_ANTIGUA_AND_BARBUDA = 170;
	public static final int COUNTRY_KEY_SAMOA = 171;
	public static final int COUNTRY_KEY_SAINT_KITTS_AND_NEVIS = 172;
	public static final int COUNTRY_KEY_PALAU = 173;
	public static final int COUNTRY_KEY_QATAR = 174;
	public static final int COUNTRY_KEY_CAMBODIA = 175;
	public static final int COUNTRY_KEY_ANGUILLA = 176;
	public static final int COUNTRY_KEY_BARBADOS = 177;
	public static final int COUNTRY_KEY_AMERICAN_SAMOA = 178;
	public static final int COUNTRY_KEY_TURKS_AND_CAICOS_ISLANDS = 179;	
	public static final int COUNTRY_KEY_NORTHERN_MARIANA_ISLANDS = 180;
	public static final int COUNTRY_KEY_GRENADA = 181;	
	public static final int COUNTRY_KEY_SAINT_VINCENT_AND_THE_GRENADINES = 182;
	public static final int COUNTRY_KEY_MACAU = 183;
	public static final int COUNTRY_KEY_CROATIA = 185;
	public static final int COUNTRY_KEY_GUYANA = 186;
	public static final int COUNTRY_KEY_CUBA = 187;
	public static final int COUNTRY_KEY_MONGOLIA = 188;
	public static final int COUNTRY_KEY_SURINAME = 190;
	public static final int COUNTRY_KEY_PAPUA_NEW_GUINA = 191;
	public static final int COUNTRY_KEY_ARUBA = 192;
	public static final int COUNTRY_KEY_VANUATU = 193;
	public static final int COUNTRY_KEY_FIJI = 194;
	public static final int COUNTRY_KEY_MONTSERRAT = 195;
	public static final int COUNTRY_KEY_NEPAL = 196;
	public static final int COUNTRY_KEY_GUERNSEY = 197;
	public static final int COUNTRY_KEY_KYRGYZSTAN = 198;
	public static final int COUNTRY_KEY_ISLE_OF_MAN = 199;
	public static final int COUNTRY_KEY_GUINEA = 200;
	public static final int COUNTRY_KEY_MYANMAR = 201;
	public static final int COUNTRY_KEY_ETHIOPIA = 202;
	public static final int COUNTRY_KEY_BHUTAN = 203;
	public static final int COUNTRY_KEY_ALAND_ISLANDS = 204;
	public static final int COUNTRY_KEY_CHAD = 205;
	public static final int COUNTRY_KEY_LIECHTENSTEIN = 206;
	public static final int COUNTRY_KEY_FAROE_ISLANDS = 207;
	public static final int COUNTRY_KEY_SOMALIA = 208;
	public static final int COUNTRY_KEY_PALESTINIAN_TERRITORY = 209;
	public static final int COUNTRY_KEY_MAURITANIA = 210;
	public static final int COUNTRY_KEY_BURUNDI = 211;
	public static final int COUNTRY_KEY_MARTINIQUE = 212;
	public static final int COUNTRY_KEY_GUADELOUPE = 213;
	public static final int COUNTRY_KEY_HOLY_SEE_VATICAN_CITY_STATE = 214;
	public static final int COUNTRY_KEY_TURKMENISTAN = 215;
	public static final int COUNTRY_KEY_JERSEY = 216;
	public static final int COUNTRY_KEY_MAYOTTE = 217;
	public static final int COUNTRY_KEY_ANDORRA = 218;
	public static final int COUNTRY_KEY_ANTARCTICA = 219;
	public static final int COUNTRY_KEY_GREENLAND = 220;
	public static final int COUNTRY_KEY_GUINEA_BISSAU = 221;
	public static final int COUNTRY_KEY_ERITREA = 222;
	public static final int COUNTRY_KEY_FRENCH_GUIANA = 223;
	public static final int COUNTRY_KEY_WALLIS_AND_FUTUNA = 224;
	public static final int COUNTRY_KEY_FRENCH_POLYNESIA = 225;
	public static final int COUNTRY_KEY_MALDIVES = 226;
	public static final int COUNTRY_KEY_DJIBOUTI = 227;
	public static final int COUNTRY_KEY_SAO_TOME_AND_PRINCIPE = 228;
	/**
	 * In the getCountryKey chain this entry's name is tested before "Saint Kitts and Nevis", out
	 * of alphabetical order. This changes only the number of comparisons made, not any result,
	 * because the two names differ and equals matches one at most.
	 */
	public static final int COUNTRY_KEY_SAINT_PIERRE_AND_MIQUELON = 229;
	public static final int COUNTRY_KEY_SOLOMON_ISLANDS = 230;
	public static final int COUNTRY_KEY_TUVALU = 231;
	public static final int COUNTRY_KEY_KIRIBATI = 232;
	public static final int COUNTRY_KEY_TONGA = 233;
	public static final int COUNTRY_KEY_NIUE = 235;
	public static final int COUNTRY_KEY_TOKELAU = 236;
	public static final int COUNTRY_KEY_NAURU = 237;
	/**
	 * This is the highest key in use. A new entry can take 239 or one of the unused values, but
	 * never a value already held by another constant. The switch in getCountryFromKey rejects
	 * duplicate case labels at compile time, while getCountryKey would accept the duplicate
	 * silently and return the same number for two names.
	 */
	public static final int COUNTRY_KEY_NORFOLK_ISLAND = 238;
	



	
	/**
	 * Returns the constant whose name equals sCountry character for character, or -1 when none
	 * does. The argument must not be null: the first test calls sCountry.equals, so a null throws
	 * NullPointerException before anything is compared. An empty string, a differently cased name
	 * such as "canada", or a padded one such as " Canada" matches nothing and yields -1. Callers
	 * reading free text must therefore trim it and bring it to the exact stored spelling before
	 * the lookup.
	 */
	public static int getCountryKey(String sCountry) {
		// The nested conditional is evaluated from the top and stops at the first equal name.
		// Names are listed mostly alphabetically, so "Canada" is matched on the 38th comparison
		// and returns 3. An unknown name is compared against all 231 entries before it falls
		// through to the final -1. A new name must be added somewhere in this chain with its
		// constant. Its position affects only speed, unless the same text were listed twice, in
		// which case the upper entry would always win.
		return (sCountry.equals("Afghanistan")) ? LBCountry.COUNTRY_KEY_AFGHANISTAN :
				(sCountry.equals("Aland Islands")) ? LBCountry.COUNTRY_KEY_ALAND_ISLANDS : 
				(sCountry.equals("Albania")) ? LBCountry.COUNTRY_KEY_ALBANIA : 
				(sCountry.equals("Algeria")) ? LBCountry.COUNTRY_KEY_ALGERIA : 
				(sCountry.equals("American Samoa")) ? LBCountry.COUNTRY_KEY_AMERICAN_SAMOA : 
				(sCountry.equals("Andorra")) ? LBCountry.COUNTRY_KEY_ANDORRA : 
				(sCountry.equals("Angola")) ? LBCountry.COUNTRY_KEY_ANGOLA : 
				(sCountry.equals("Anguilla")) ? LBCountry.COUNTRY_KEY_ANGUILLA : 
				(sCountry.equals("Antarctica")) ? LBCountry.COUNTRY_KEY_ANTARCTICA : 
				(sCountry.equals("Antigua and Barbuda")) ? LBCountry.COUNTRY_KEY_ANTIGUA_AND_BARBUDA : 
				(sCountry.equals("Argentina")) ? LBCountry.COUNTRY_KEY_ARGENTINA : 
				(sCountry.equals("Armenia")) ? LBCountry.COUNTRY_KEY_ARMENIA : 
				(sCountry.equals("Aruba")) ? LBCountry.COUNTRY_KEY_ARUBA : 
				(sCountry.equals("Australia")) ? LBCountry.COUNTRY_KEY_AUSTRALIA : 
				(sCountry.equals("Austria")) ? LBCountry.COUNTRY_KEY_AUSTRIA : 
				(sCountry.equals("Azerbaijan")) ? LBCountry.COUNTRY_KEY_AZERBAIJAN : 
				(sCountry.equals("Bahamas")) ? LBCountry.COUNTRY_KEY_BAHAMAS : 
				(sCountry.equals("Bahrain")) ? LBCountry.COUNTRY_KEY_BAHRAIN : 
				(sCountry.equals("Bangladesh")) ? LBCountry.COUNTRY_KEY_BANGLADESH : 
				(sCountry.equals("Barbados")) ? LBCountry.COUNTRY_KEY_BARBADOS : 
				(sCountry.equals("Belarus")) ? LBCountry.COUNTRY_KEY_BELARUS : 
				(sCountry.equals("Belgium")) ? LBCountry.COUNTRY_KEY_BELGIUM : 
				(sCountry.equals("Belize")) ? LBCountry.COUNTRY_KEY_BELIZE : 
				(sCountry.equals("Benin")) ? LBCountry.COUNTRY_KEY_BENIN : 
				(sCountry.equals("Bermuda")) ? LBCountry.COUNTRY_KEY_BERMUDA : 
				(sCountry.equals("Bhutan")) ? LBCountry.COUNTRY_KEY_BHUTAN : 
				(sCountry.equals("Bolivia")) ? LBCountry.COUNTRY_KEY_BOLIVIA : 
				(sCountry.equals("Bosnia and Herzegovina")) ? LBCountry.COUNTRY_KEY_BOSNIA_AND_HERZGOVINA : 
				(sCountry.equals("Botswana")) ? LBCountry.COUNTRY_KEY_BOTSWANA : 
				(sCountry.equals("Bouvet Island")) ? LBCountry.COUNTRY_KEY_BOUVET_ISLAND : 
				(sCountry.equals("Brazil")) ? LBCountry.COUNTRY_KEY_BRAZIL : 
				(sCountry.equals("Brunei Darussalam")) ? LBCountry.COUNTRY_KEY_BRUNEI_DARUSSALAM : 
				(sCountry.equals("Bulgaria")) ? LBCountry.COUNTRY_KEY_BULGARIA : 
				(sCountry.equals("Burkina Faso")) ? LBCountry.COUNTRY_KEY_BURKINA_FASO : 
				(sCountry.equals("Burundi")) ? LBCountry.COUNTRY_KEY_BURUNDI : 
				(sCountry.equals("Cambodia")) ? LBCountry.COUNTRY_KEY_CAMBODIA : 
				(sCountry.equals("Cameroon")) ? LBCountry.COUNTRY_KEY_CAMEROON : 
				(sCountry.equals("Canada")) ? LBCountry.COUNTRY_KEY_CANADA : 
				(sCountry.equals("Cape Verde")) ? LBCountry.COUNTRY_KEY_CAPE_VERDE : 
				(sCountry.equals("Cayman Islands")) ? LBCountry.COUNTRY_KEY_CAYMAN_ISLANDS : 
				(sCountry.equals("Central African Republic")) ? LBCountry.COUNTRY_KEY_CENTRAL_AFRICAN_REPUBLIC : 
				(sCountry.equals("Chad")) ? LBCountry.COUNTRY_KEY_CHAD : 
				(sCountry.equals("Chile")) ? LBCountry.COUNTRY_KEY_CHILE : 
				(sCountry.equals("China")) ? LBCountry.COUNTRY_KEY_CHINA : 
				(sCountry.equals("Colombia")) ? LBCountry.COUNTRY_KEY_COLOMBIA : 
				(sCountry.equals("Comoros")) ? LBCountry.COUNTRY_KEY_COMOROS : 
				(sCountry.equals("Congo")) ? LBCountry.COUNTRY_KEY_CONGO : 
				(sCountry.equals("Cook Islands")) ? LBCountry.COUNTRY_KEY_COOK_ISLANDS : 
				(sCountry.equals("Costa Rica")) ? LBCountry.COUNTRY_KEY_COSTA_RICA : 
				(sCountry.equals("Cote D'Ivoire")) ? LBCountry.COUNTRY_KEY_COTE_D_IVOIRE : 
				(sCountry.equals("Croatia")) ? LBCountry.COUNTRY_KEY_CROATIA : 
				(sCountry.equals("Cuba")) ? LBCountry.COUNTRY_KEY_CUBA : 
				(sCountry.equals("Cyprus")) ? LBCountry.COUNTRY_KEY_CYPRUS : 
				(sCountry.equals("Czech Republic")) ? LBCountry.COUNTRY_KEY_CZECH_REPUBLIC : 
				(sCountry.equals("Denmark")) ? LBCountry.COUNTRY_KEY_DENMARK : 
				(sCountry.equals("Djibouti")) ? LBCountry.COUNTRY_KEY_DJIBOUTI : 
				(sCountry.equals("Dominica")) ? LBCountry.COUNTRY_KEY_DOMINICA : 
				(sCountry.equals("Dominican Republic")) ? LBCountry.COUNTRY_KEY_DOMINICAN_REPUBLIC : 
				(sCountry.equals("Ecuador")) ? LBCountry.COUNTRY_KEY_ECUADOR : 
				(sCountry.equals("Egypt")) ? LBCountry.COUNTRY_KEY_EGYPT : 
				(sCountry.equals("El Salvador")) ? LBCountry.COUNTRY_KEY_EL_SALVADOR : 
				(sCountry.equals("Equatorial Guinea")) ? LBCountry.COUNTRY_KEY_EQUATORIAL_GUINEA : 
				(sCountry.equals("Eritrea")) ? LBCountry.COUNTRY_KEY_ERITREA : 
				(sCountry.equals("Estonia")) ? LBCountry.COUNTRY_KEY_ESTONIA : 
				(sCountry.equals("Ethiopia")) ? LBCountry.COUNTRY_KEY_ETHIOPIA : 
				(sCountry.equals("Europe")) ? LBCountry.COUNTRY_KEY_EUROPE : 
				(sCountry.equals("Falkland Islands (Malvinas)")) ? LBCountry.COUNTRY_KEY_FALKLAND_ISLANDS_MALVINAS : 
				(sCountry.equals("Faroe Islands")) ? LBCountry.COUNTRY_KEY_FAROE_ISLANDS : 
				(sCountry.equals("Fiji")) ? LBCountry.COUNTRY_KEY_FIJI : 
				(sCountry.equals("Finland")) ? LBCountry.COUNTRY_KEY_FINLAND : 
				(sCountry.equals("France")) ? LBCountry.COUNTRY_KEY_FRANCE : 
				(sCountry.equals("French Guiana")) ? LBCountry.COUNTRY_KEY_FRENCH_GUIANA : 
				(sCountry.equals("French Polynesia")) ? LBCountry.COUNTRY_KEY_FRENCH_POLYNESIA : 
				(sCountry.equals("Gabon")) ? LBCountry.COUNTRY_KEY_GABON : 
				(sCountry.equals("Gambia")) ? LBCountry.COUNTRY_KEY_GAMBIA : 
				(sCountry.equals("Georgia")) ? LBCountry.COUNTRY_KEY_GEORGIA : 
				(sCountry.equals("Germany")) ? LBCountry.COUNTRY_KEY_GERMANY : 
				(sCountry.equals("Ghana")) ? LBCountry.COUNTRY_KEY_GHANA : 
				(sCountry.equals("Gibraltar")) ? LBCountry.COUNTRY_KEY_GIBRALTAR : 
				(sCountry.equals("Greece")) ? LBCountry.COUNTRY_KEY_GREECE : 
				(sCountry.equals("Greenland")) ? LBCountry.COUNTRY_KEY_GREENLAND : 
				(sCountry.equals("Grenada")) ? LBCountry.COUNTRY_KEY_GRENADA : 
				(sCountry.equals("Guadeloupe")) ? LBCountry.COUNTRY_KEY_GUADELOUPE : 
				(sCountry.equals("Guam")) ? LBCountry.COUNTRY_KEY_GUAM : 
				(sCountry.equals("Guatemala")) ? LBCountry.COUNTRY_KEY_GUATEMALA : 
				(sCountry.equals("Guernsey")) ? LBCountry.COUNTRY_KEY_GUERNSEY : 
				(sCountry.equals("Guinea")) ? LBCountry.COUNTRY_KEY_GUINEA : 
				(sCountry.equals("Guinea-Bissau")) ? LBCountry.COUNTRY_KEY_GUINEA_BISSAU : 
				(sCountry.equals("Guyana")) ? LBCountry.COUNTRY_KEY_GUYANA : 
				(sCountry.equals("Haiti")) ? LBCountry.COUNTRY_KEY_HAITI : 
				(sCountry.equals("Heard Island and McDonald Islands")) ? LBCountry.COUNTRY_KEY_HEARD_ISLAND_AND_MCDONALD_ISLANDS : 
				(sCountry.equals("Holy See (Vatican City State)")) ? LBCountry.COUNTRY_KEY_HOLY_SEE_VATICAN_CITY_STATE : 
				(sCountry.equals("Honduras")) ? LBCountry.COUNTRY_KEY_HONDURAS : 
				(sCountry.equals("Hong Kong")) ? LBCountry.COUNTRY_KEY_HONG_KONG : 
				(sCountry.equals("Hungary")) ? LBCountry.COUNTRY_KEY_HUNGARY : 
				(sCountry.equals("Iceland")) ? LBCountry.COUNTRY_KEY_ICELAND : 
				(sCountry.equals("India")) ? LBCountry.COUNTRY_KEY_INDIA : 
				(sCountry.equals("Indonesia")) ? LBCountry.COUNTRY_KEY_INDONESIA : 
				(sCountry.equals("Iran")) ? LBCountry.COUNTRY_KEY_IRAN : 
				(sCountry.equals("Iraq")) ? LBCountry.COUNTRY_KEY_IRAQ : 
				(sCountry.equals("Ireland")) ? LBCountry.COUNTRY_KEY_IRELAND : 
				(sCountry.equals("Isle of Man")) ? LBCountry.COUNTRY_KEY_ISLE_OF_MAN : 
				(sCountry.equals("Israel")) ? LBCountry.COUNTRY_KEY_ISRAEL : 
				(sCountry.equals("Italy")) ? LBCountry.COUNTRY_KEY_ITALY : 
				(sCountry.equals("Jamaica")) ? LBCountry.COUNTRY_KEY_JAMAICA : 
				(sCountry.equals("Japan")) ? LBCountry.COUNTRY_KEY_JAPAN : 
				(sCountry.equals("Jersey")) ? LBCountry.COUNTRY_KEY_JERSEY : 
				(sCountry.equals("Jordan")) ? LBCountry.COUNTRY_KEY_JORDAN : 
				(sCountry.equals("Kazakhstan")) ? LBCountry.COUNTRY_KEY_KAZAKHSTAN : 
				(sCountry.equals("Kenya")) ? LBCountry.COUNTRY_KEY_KENYA : 
				(sCountry.equals("Kiribati")) ? LBCountry.COUNTRY_KEY_KIRIBATI : 
				(sCountry.equals("Korea")) ? LBCountry.COUNTRY_KEY_KOREA : 
				(sCountry.equals("Kuwait")) ? LBCountry.COUNTRY_KEY_KUWAIT : 
				(sCountry.equals("Kyrgyzstan")) ? LBCountry.COUNTRY_KEY_KYRGYZSTAN : 
				(sCountry.equals("Latvia")) ? LBCountry.COUNTRY_KEY_LATVIA : 
				(sCountry.equals("Lebanon")) ? LBCountry.COUNTRY_KEY_LEBANON : 
				(sCountry.equals("Lesotho")) ? LBCountry.COUNTRY_KEY_LESOTHO : 
				(sCountry.equals("Liberia")) ? LBCountry.COUNTRY_KEY_LIBERIA : 
				(sCountry.equals("Libyan Arab Jamahiriya")) ? LBCountry.COUNTRY_KEY_LIBYAN_ARAB_JAMAHIRIYA : 
				(sCountry.equals("Liechtenstein")) ? LBCountry.COUNTRY_KEY_LIECHTENSTEIN : 
				(sCountry.equals("Lithuania")) ? LBCountry.COUNTRY_KEY_LITHUANIA : 
				(sCountry.equals("Luxembourg")) ? LBCountry.COUNTRY_KEY_LUXEMBOURG : 
				(sCountry.equals("Macau")) ? LBCountry.COUNTRY_KEY_MACAU : 
				(sCountry.equals("Macedonia")) ? LBCountry.COUNTRY_KEY_MACEDONIA : 
				(sCountry.equals("Madagascar")) ? LBCountry.COUNTRY_KEY_MADAGASCAR : 
				(sCountry.equals("Malawi")) ? LBCountry.COUNTRY_KEY_MALAWI : 
				(sCountry.equals("Malaysia")) ? LBCountry.COUNTRY_KEY_MALAYSIA : 
				(sCountry.equals("Maldives")) ? LBCountry.COUNTRY_KEY_MALDIVES : 
				(sCountry.equals("Mali")) ? LBCountry.COUNTRY_KEY_MALI : 
				(sCountry.equals("Malta")) ? LBCountry.COUNTRY_KEY_MALTA : 
				(sCountry.equals("Marshall Islands")) ? LBCountry.COUNTRY_KEY_MARSHALL_ISLANDS : 
				(sCountry.equals("Martinique")) ? LBCountry.COUNTRY_KEY_MARTINIQUE : 
				(sCountry.equals("Mauritania")) ? LBCountry.COUNTRY_KEY_MAURITANIA : 
				(sCountry.equals("Mauritius")) ? LBCountry.COUNTRY_KEY_MAURITIUS : 
				(sCountry.equals("Mayotte")) ? LBCountry.COUNTRY_KEY_MAYOTTE : 
				(sCountry.equals("Mexico")) ? LBCountry.COUNTRY_KEY_MEXICO : 
				(sCountry.equals("Micronesia, Federated States of")) ? LBCountry.COUNTRY_KEY_MICRONESIA : 
				(sCountry.equals("Moldova")) ? LBCountry.COUNTRY_KEY_MOLDOVA : 
				(sCountry.equals("Monaco")) ? LBCountry.COUNTRY_KEY_MONACO : 
				(sCountry.equals("Mongolia")) ? LBCountry.COUNTRY_KEY_MONGOLIA : 
				(sCountry.equals("Montenegro")) ? LBCountry.COUNTRY_KEY_MONTENEGRO : 
				(sCountry.equals("Montserrat")) ? LBCountry.COUNTRY_KEY_MONTSERRAT : 
				(sCountry.equals("Morocco")) ? LBCountry.COUNTRY_KEY_MOROCCO : 
				(sCountry.equals("Mozambique")) ? LBCountry.COUNTRY_KEY_MOZAMBIQUE : 
				(sCountry.equals("Myanmar")) ? LBCountry.COUNTRY_KEY_MYANMAR : 
				(sCountry.equals("Namibia")) ? LBCountry.COUNTRY_KEY_NAMIBIA : 
				(sCountry.equals("Nauru")) ? LBCountry.COUNTRY_KEY_NAURU : 
				(sCountry.equals("Nepal")) ? LBCountry.COUNTRY_KEY_NEPAL : 
				(sCountry.equals("Netherlands")) ? LBCountry.COUNTRY_KEY_NETHERLANDS : 
				(sCountry.equals("Netherlands Antilles")) ? LBCountry.COUNTRY_KEY_NETHERLANDS_ANTILLES : 
				(sCountry.equals("New Caledonia")) ? LBCountry.COUNTRY_KEY_NEW_CALEDONIA : 
				(sCountry.equals("New Zealand")) ? LBCountry.COUNTRY_KEY_NEW_ZEALAND : 
				(sCountry.equals("Nicaragua")) ? LBCountry.COUNTRY_KEY_NICARAGUA : 
				(sCountry.equals("Niger")) ? LBCountry.COUNTRY_KEY_NIGER : 
				(sCountry.equals("Nigeria")) ? LBCountry.COUNTRY_KEY_NIGERIA : 
				(sCountry.equals("Niue")) ? LBCountry.COUNTRY_KEY_NIUE : 
				(sCountry.equals("Norfolk Island")) ? LBCountry.COUNTRY_KEY_NORFOLK_ISLAND : 
				(sCountry.equals("Northern Mariana Islands")) ? LBCountry.COUNTRY_KEY_NORTHERN_MARIANA_ISLANDS : 
				(sCountry.equals("Norway")) ? LBCountry.COUNTRY_KEY_NORWAY : 
				(sCountry.equals("Oman")) ? LBCountry.COUNTRY_KEY_OMAN : 
				(sCountry.equals("Pakistan")) ? LBCountry.COUNTRY_KEY_PAKISTAN : 
				(sCountry.equals("Palau")) ? LBCountry.COUNTRY_KEY_PALAU : 
				(sCountry.equals("Palestinian Territory, Occupied")) ? LBCountry.COUNTRY_KEY_PALESTINIAN_TERRITORY : 
				(sCountry.equals("Panama")) ? LBCountry.COUNTRY_KEY_PANAMA : 
				(sCountry.equals("Papua New Guinea")) ? LBCountry.COUNTRY_KEY_PAPUA_NEW_GUINA : 
				(sCountry.equals("Paraguay")) ? LBCountry.COUNTRY_KEY_PARAGUAY : 
				(sCountry.equals("Peru")) ? LBCountry.COUNTRY_KEY_PERU : 
				(sCountry.equals("Philippines")) ? LBCountry.COUNTRY_KEY_PHILIPPINES : 
				(sCountry.equals("Poland")) ? LBCountry.COUNTRY_KEY_POLAND : 
				(sCountry.equals("Portugal")) ? LBCountry.COUNTRY_KEY_PORTUGAL : 
				(sCountry.equals("Puerto Rico")) ? LBCountry.COUNTRY_KEY_PUERTO_RICO : 
				(sCountry.equals("Qatar")) ? LBCountry.COUNTRY_KEY_QATAR : 
				(sCountry.equals("Reunion")) ? LBCountry.COUNTRY_KEY_REUNION : 
				(sCountry.equals("Romania")) ? LBCountry.COUNTRY_KEY_ROMANIA : 
				(sCountry.equals("Russian Federation")) ? LBCountry.COUNTRY_KEY_RUSSIAN_FEDERATION : 
				(sCountry.equals("Rwanda")) ? LBCountry.COUNTRY_KEY_RWANDA : 
				(sCountry.equals("Saint Pierre and Miquelon")) ? LBCountry.COUNTRY_KEY_SAINT_PIERRE_AND_MIQUELON : 
				(sCountry.equals("Saint Kitts and Nevis")) ? LBCountry.COUNTRY_KEY_SAINT_KITTS_AND_NEVIS : 
				(sCountry.equals("Saint Lucia")) ? LBCountry.COUNTRY_KEY_SAINT_LUCIA : 
				(sCountry.equals("Saint Vincent and the Grenadines")) ? LBCountry.COUNTRY_KEY_SAINT_VINCENT_AND_THE_GRENADINES : 
				(sCountry.equals("Samoa")) ? LBCountry.COUNTRY_KEY_SAMOA : 
				(sCountry.equals("San Marino")) ? LBCountry.COUNTRY_KEY_SAN_MARINO : 
				(sCountry.equals("Sao Tome and Principe")) ? LBCountry.COUNTRY_KEY_SAO_TOME_AND_PRINCIPE : 
				(sCountry.equals("Satellite Provider")) ? LBCountry.COUNTRY_KEY_SATELLITE_PROVIDER : 
				(sCountry.equals("Saudi Arabia")) ? LBCountry.COUNTRY_KEY_SAUDI_ARABIA : 
				(sCountry.equals("Senegal")) ? LBCountry.COUNTRY_KEY_SENEGAL : 
				(sCountry.equals("Serbia")) ? LBCountry.COUNTRY_KEY_SERBIA : 
				(sCountry.equals("Seychelles")) ? LBCountry.COUNTRY_KEY_SEYCHELLES : 
				(sCountry.equals("Sierra Leone")) ? LBCountry.COUNTRY_KEY_SIERRA_LEONE : 
				(sCountry.equals("Singapore")) ? LBCountry.COUNTRY_KEY_SINGAPORE : 
				(sCountry.equals("Slovakia")) ? LBCountry.COUNTRY_KEY_SLOVAKIA : 
				(sCountry.equals("Slovenia")) ? LBCountry.COUNTRY_KEY_SLOVENIA : 
				(sCountry.equals("Solomon Islands")) ? LBCountry.COUNTRY_KEY_SOLOMON_ISLANDS : 
				(sCountry.equals("Somalia")) ? LBCountry.COUNTRY_KEY_SOMALIA : 
				(sCountry.equals("South Africa")) ? LBCountry.COUNTRY_KEY_SOUTH_AFRICA : 
				(sCountry.equals("Spain")) ? LBCountry.COUNTRY_KEY_SPAIN : 
				(sCountry.equals("Sri Lanka")) ? LBCountry.COUNTRY_KEY_SRI_LANKA : 
				(sCountry.equals("Sudan")) ? LBCountry.COUNTRY_KEY_SUDAN : 
				(sCountry.equals("Suriname")) ? LBCountry.COUNTRY_KEY_SURINAME : 
				(sCountry.equals("Swaziland")) ? LBCountry.COUNTRY_KEY_SWAZILAND : 
				(sCountry.equals("Sweden")) ? LBCountry.COUNTRY_KEY_SWEDEN : 
				(sCountry.equals("Switzerland")) ? LBCountry.COUNTRY_KEY_SWITZERLAND : 
				(sCountry.equals("Syria")) ? LBCountry.COUNTRY_KEY_SYRIA : 
				(sCountry.equals("Taiwan")) ? LBCountry.COUNTRY_KEY_TAIWAN : 
				(sCountry.equals("Tajikistan")) ? LBCountry.COUNTRY_KEY_TAJIKISTAN : 
				(sCountry.equals("Tanzania")) ? LBCountry.COUNTRY_KEY_TANZANIA : 
				(sCountry.equals("Thailand")) ? LBCountry.COUNTRY_KEY_THAILAND : 
				(sCountry.equals("Togo")) ? LBCountry.COUNTRY_KEY_TOGO : 
				(sCountry.equals("Tokelau")) ? LBCountry.COUNTRY_KEY_TOKELAU : 
				(sCountry.equals("Tonga")) ? LBCountry.COUNTRY_KEY_TONGA : 
				(sCountry.equals("Trinidad and Tobago")) ? LBCountry.COUNTRY_KEY_TRINIDAD_AND_TOBAGO : 
				(sCountry.equals("Tunisia")) ? LBCountry.COUNTRY_KEY_TUNISIA : 
				(sCountry.equals("Turkey")) ? LBCountry.COUNTRY_KEY_TURKEY : 
				(sCountry.equals("Turkmenistan")) ? LBCountry.COUNTRY_KEY_TURKMENISTAN : 
				(sCountry.equals("Turks and Caicos Islands")) ? LBCountry.COUNTRY_KEY_TURKS_AND_CAICOS_ISLANDS : 
				(sCountry.equals("Tuvalu")) ? LBCountry.COUNTRY_KEY_TUVALU : 
				(sCountry.equals("Uganda")) ? LBCountry.COUNTRY_KEY_UGANDA : 
				(sCountry.equals("Ukraine")) ? LBCountry.COUNTRY_KEY_UKRAINE : 
				(sCountry.equals("United Arab Emirates")) ? LBCountry.COUNTRY_KEY_UNITED_ARAB_EMIRATES : 
				(sCountry.equals("United Kingdom")) ? LBCountry.COUNTRY_KEY_UNITED_KINGDOM : 
				(sCountry.equals("United States")) ? LBCountry.COUNTRY_KEY_UNITED_STATES : 
				(sCountry.equals("Uruguay")) ? LBCountry.COUNTRY_KEY_URUGUAY : 
				(sCountry.equals("Uzbekistan")) ? LBCountry.COUNTRY_KEY_UZBEKISTAN : 
				(sCountry.equals("Vanuatu")) ? LBCountry.COUNTRY_KEY_VANUATU : 
				(sCountry.equals("Venezuela")) ? LBCountry.COUNTRY_KEY_VENEZUELA : 
				(sCountry.equals("Vietnam")) ? LBCountry.COUNTRY_KEY_VIETNAM : 
				(sCountry.equals("Virgin Islands, British")) ? LBCountry.COUNTRY_KEY_VIRGIN_ISLANDS : 
				(sCountry.equals("Wallis and Futuna")) ? LBCountry.COUNTRY_KEY_WALLIS_AND_FUTUNA : 
				(sCountry.equals("Yemen")) ? LBCountry.COUNTRY_KEY_YEMEN : 
				(sCountry.equals("Zambia")) ? LBCountry.COUNTRY_KEY_ZAMBIA : 
				(sCountry.equals("Zimbabwe")) ? LBCountry.COUNTRY_KEY_ZIMBABWE : -1;
	}

	/**
	 * Returns the display name for nCountryKey, or an empty string for any int that is not one of
	 * the constants above: 0, negatives, the unused gaps and anything above 238. Every branch
	 * assigns a string literal, so the result is never null. The not-found signal differs from
	 * getCountryKey's -1, so a round trip must test for "" here and -1 there. A listed entry comes
	 * back unchanged, for example "Kenya" to 34 and 34 back to "Kenya".
	 */
	public static String getCountryFromKey(int nCountryKey) {
		// Holds the result. It starts empty and the default branch sets it empty again, so an
		// unmatched key yields "" either way.
		String sCountryName = "";
		
		// The case labels are the named constants rather than literal numbers, so a constant's
		// value can change without editing this switch. The returned text must still match the
		// string that getCountryKey tests for that constant, or the round trip breaks. Because the
		// keys are dense, with only seven gaps between 1 and 238, the switch can be compiled to a
		// direct jump. Its cost then does not depend on the entry's position, unlike the string
		// chain.
		switch(nCountryKey) {
		// Cases run in key order from 1 upward, while getCountryKey lists names alphabetically, so
		// the two halves of an entry sit far apart. Each case ends with break. Without it, control
		// would fall into the next case and overwrite the name, so key 1 would come back as
		// "United States" instead of "United Kingdom".
		case LBCountry.COUNTRY_KEY_UNITED_KINGDOM: sCountryName = "United Kingdom"; break;
		case LBCountry.COUNTRY_KEY_UNITED_STATES: sCountryName = "United States"; break;
		case LBCountry.COUNTRY_KEY_CANADA: sCountryName = "Canada"; break;
		case LBCountry.COUNTRY_KEY_MEXICO: sCountryName = "Mexico"; break;
		case LBCountry.COUNTRY_KEY_BERMUDA: sCountryName = "Bermuda"; break;
		case LBCountry.COUNTRY_KEY_SWEDEN: sCountryName = "Sweden"; break;
		case LBCountry.COUNTRY_KEY_ITALY: sCountryName = "Italy"; break;
		case LBCountry.COUNTRY_KEY_SATELLITE_PROVIDER: sCountryName = "Satellite Provider"; break;
		case LBCountry.COUNTRY_KEY_PUERTO_RICO: sCountryName = "Puerto Rico"; break;
		case LBCountry.COUNTRY_KEY_INDIA: sCountryName = "India"; break;
		case LBCountry.COUNTRY_KEY_GERMANY: sCountryName = "Germany"; break;
		case LBCountry.COUNTRY_KEY_IRAN: sCountryName = "Iran"; break;
		case LBCountry.COUNTRY_KEY_BOLIVIA: sCountryName = "Bolivia"; break;
		case LBCountry.COUNTRY_KEY_NIGERIA: sCountryName = "Nigeria"; break;
		case LBCountry.COUNTRY_KEY_NETHERLANDS: sCountryName = "Netherlands"; break;
		case LBCountry.COUNTRY_KEY_FRANCE: sCountryName = "France"; break;
		case LBCountry.COUNTRY_KEY_ISRAEL: sCountryName = "Israel"; break;
		case LBCountry.COUNTRY_KEY_SPAIN: sCountryName = "Spain"; break;
		case LBCountry.COUNTRY_KEY_CHILE: sCountryName = "Chile"; break;
		case LBCountry.COUNTRY_KEY_BAHAMAS: sCountryName = "Bahamas"; break;
		case LBCountry.COUNTRY_KEY_ARGENTINA: sCountryName = "Argentina"; break;
		case LBCountry.COUNTRY_KEY_DOMINICA: sCountryName = "Dominica"; break;
		case LBCountry.COUNTRY_KEY_BELGIUM: sCountryName = "Belgium"; break;
		case LBCountry.COUNTRY_KEY_IRELAND: sCountryName = "Ireland"; break;
		case LBCountry.COUNTRY_KEY_BELIZE: sCountryName = "Belize"; break;
		case LBCountry.COUNTRY_KEY_BRAZIL: sCountryName = "Brazil"; break;
		case LBCountry.COUNTRY_KEY_SWITZERLAND: sCountryName = "Switzerland"; break;
		case LBCountry.COUNTRY_KEY_SOUTH_AFRICA: sCountryName = "South Africa"; break;
		case LBCountry.COUNTRY_KEY_EGYPT: sCountryName = "Egypt"; break;
		case LBCountry.COUNTRY_KEY_SEYCHELLES: sCountryName = "Seychelles"; break;
		case LBCountry.COUNTRY_KEY_TANZANIA: sCountryName = "Tanzania"; break;
		case LBCountry.COUNTRY_KEY_COMOROS: sCountryName = "Comoros"; break;
		case LBCountry.COUNTRY_KEY_KENYA: sCountryName = "Kenya"; break;
		case LBCountry.COUNTRY_KEY_RWANDA: sCountryName = "Rwanda"; break;
		case LBCountry.COUNTRY_KEY_ALGERIA: sCountryName = "Algeria"; break;
		case LBCountry.COUNTRY_KEY_GHANA: sCountryName = "Ghana"; break;
		case LBCountry.COUNTRY_KEY_COTE_D_IVOIRE: sCountryName = "Cote D'Ivoire"; break;
		case LBCountry.COUNTRY_KEY_SUDAN: sCountryName = "Sudan"; break;
		case LBCountry.COUNTRY_KEY_CAMEROON: sCountryName = "Cameroon"; break;
		case LBCountry.COUNTRY_KEY_UGANDA: sCountryName = "Uganda"; break;
		case LBCountry.COUNTRY_KEY_NIGER: sCountryName = "Niger"; break;
		case LBCountry.COUNTRY_KEY_LESOTHO: sCountryName = "Lesotho"; break;
		case LBCountry.COUNTRY_KEY_MALI: sCountryName = "Mali"; break;
		case LBCountry.COUNTRY_KEY_BURKINA_FASO: sCountryName = "Burkina Faso"; break;
		case LBCountry.COUNTRY_KEY_SWAZILAND: sCountryName = "Swaziland"; break;
		case LBCountry.COUNTRY_KEY_MADAGASCAR: sCountryName = "Madagascar"; break;
		case LBCountry.COUNTRY_KEY_ANGOLA: sCountryName = "Angola"; break;
		case LBCountry.COUNTRY_KEY_NAMIBIA: sCountryName = "Namibia"; break;
		case LBCountry.COUNTRY_KEY_MOROCCO: sCountryName = "Morocco"; break;
		case LBCountry.COUNTRY_KEY_SIERRA_LEONE: sCountryName = "Sierra Leone"; break;
		case LBCountry.COUNTRY_KEY_GABON: sCountryName = "Gabon"; break;
		case LBCountry.COUNTRY_KEY_MAURITIUS: sCountryName = "Mauritius"; break;
		case LBCountry.COUNTRY_KEY_TOGO: sCountryName = "Togo"; break;
		case LBCountry.COUNTRY_KEY_LIBYAN_ARAB_JAMAHIRIYA: sCountryName = "Libyan Arab Jamahiriya"; break;
		case LBCountry.COUNTRY_KEY_SENEGAL: sCountryName = "Senegal"; break;
		case LBCountry.COUNTRY_KEY_REUNION: sCountryName = "Reunion"; break;
		case LBCountry.COUNTRY_KEY_ZIMBABWE: sCountryName = "Zimbabwe"; break;
		case LBCountry.COUNTRY_KEY_MOZAMBIQUE: sCountryName = "Mozambique"; break;
		case LBCountry.COUNTRY_KEY_MALAWI: sCountryName = "Malawi"; break;
		case LBCountry.COUNTRY_KEY_CAPE_VERDE: sCountryName = "Cape Verde"; break;
		case LBCountry.COUNTRY_KEY_ZAMBIA: sCountryName = "Zambia"; break;
		case LBCountry.COUNTRY_KEY_EQUATORIAL_GUINEA: sCountryName = "Equatorial Guinea"; break;
		case LBCountry.COUNTRY_KEY_BOTSWANA: sCountryName = "Botswana"; break;
		case LBCountry.COUNTRY_KEY_LIBERIA: sCountryName = "Liberia"; break;
		case LBCountry.COUNTRY_KEY_CENTRAL_AFRICAN_REPUBLIC: sCountryName = "Central African Republic"; break;
		case LBCountry.COUNTRY_KEY_CONGO: sCountryName = "Congo"; break;
		case LBCountry.COUNTRY_KEY_GAMBIA: sCountryName = "Gambia"; break;
		case LBCountry.COUNTRY_KEY_BENIN: sCountryName = "Benin"; break;
		case LBCountry.COUNTRY_KEY_TUNISIA: sCountryName = "Tunisia"; break;
		case LBCountry.COUNTRY_KEY_EUROPE: sCountryName = "Europe"; break;
		case LBCountry.COUNTRY_KEY_JAPAN: sCountryName = "Japan"; break;
		case LBCountry.COUNTRY_KEY_AUSTRALIA: sCountryName = "Australia"; break;
		case LBCountry.COUNTRY_KEY_THAILAND: sCountryName = "Thailand"; break;
		case LBCountry.COUNTRY_KEY_CHINA: sCountryName = "China"; break;
		case LBCountry.COUNTRY_KEY_MALAYSIA: sCountryName = "Malaysia"; break;
		case LBCountry.COUNTRY_KEY_PAKISTAN: sCountryName = "Pakistan"; break;
		case LBCountry.COUNTRY_KEY_NEW_ZEALAND: sCountryName = "New Zealand"; break;
		case LBCountry.COUNTRY_KEY_KOREA: sCountryName = "Korea"; break;
		case LBCountry.COUNTRY_KEY_HONG_KONG: sCountryName = "Hong Kong"; break;
		case LBCountry.COUNTRY_KEY_SINGAPORE: sCountryName = "Singapore"; break;
		case LBCountry.COUNTRY_KEY_BANGLADESH: sCountryName = "Bangladesh"; break;
		case LBCountry.COUNTRY_KEY_INDONESIA: sCountryName = "Indonesia"; break;
		case LBCountry.COUNTRY_KEY_PHILIPPINES: sCountryName = "Philippines"; break;
		case LBCountry.COUNTRY_KEY_TAIWAN: sCountryName = "Taiwan"; break;
		case LBCountry.COUNTRY_KEY_AFGHANISTAN: sCountryName = "Afghanistan"; break;
		case LBCountry.COUNTRY_KEY_VIETNAM: sCountryName = "Vietnam"; break;
		case LBCountry.COUNTRY_KEY_PANAMA: sCountryName = "Panama"; break;
		case LBCountry.COUNTRY_KEY_NEW_CALEDONIA: sCountryName = "New Caledonia"; break;
		case LBCountry.COUNTRY_KEY_BRUNEI_DARUSSALAM: sCountryName = "Brunei Darussalam"; break;
		case LBCountry.COUNTRY_KEY_GREECE: sCountryName = "Greece"; break;
		case LBCountry.COUNTRY_KEY_SAUDI_ARABIA: sCountryName = "Saudi Arabia"; break;
		case LBCountry.COUNTRY_KEY_POLAND: sCountryName = "Poland"; break;
		case LBCountry.COUNTRY_KEY_MONTENEGRO: sCountryName = "Montenegro"; break;
		case LBCountry.COUNTRY_KEY_CZECH_REPUBLIC: sCountryName = "Czech Republic"; break;
		case LBCountry.COUNTRY_KEY_RUSSIAN_FEDERATION: sCountryName = "Russian Federation"; break;
		case LBCountry.COUNTRY_KEY_CYPRUS: sCountryName = "Cyprus"; break;
		case LBCountry.COUNTRY_KEY_NORWAY: sCountryName = "Norway"; break;
		case LBCountry.COUNTRY_KEY_AUSTRIA: sCountryName = "Austria"; break;
		case LBCountry.COUNTRY_KEY_UKRAINE: sCountryName = "Ukraine"; break;
		case LBCountry.COUNTRY_KEY_TAJIKISTAN: sCountryName = "Tajikistan"; break;
		case LBCountry.COUNTRY_KEY_DENMARK: sCountryName = "Denmark"; break;
		case LBCountry.COUNTRY_KEY_PORTUGAL: sCountryName = "Portugal"; break;
		case LBCountry.COUNTRY_KEY_TURKEY: sCountryName = "Turkey"; break;
		case LBCountry.COUNTRY_KEY_GEORGIA: sCountryName = "Georgia"; break;
		case LBCountry.COUNTRY_KEY_BELARUS: sCountryName = "Belarus"; break;
		case LBCountry.COUNTRY_KEY_IRAQ: sCountryName = "Iraq"; break;
		case LBCountry.COUNTRY_KEY_ARMENIA: sCountryName = "Armenia"; break;
		case LBCountry.COUNTRY_KEY_LEBANON: sCountryName = "Lebanon"; break;
		case LBCountry.COUNTRY_KEY_MOLDOVA: sCountryName = "Moldova"; break;
		case LBCountry.COUNTRY_KEY_BULGARIA: sCountryName = "Bulgaria"; break;
		case LBCountry.COUNTRY_KEY_FINLAND: sCountryName = "Finland"; break;
		case LBCountry.COUNTRY_KEY_OMAN: sCountryName = "Oman"; break;
		case LBCountry.COUNTRY_KEY_LATVIA: sCountryName = "Latvia"; break;
		case LBCountry.COUNTRY_KEY_KAZAKHSTAN: sCountryName = "Kazakhstan"; break;
        case LBCountry.COUNTRY_KEY_ESTONIA: sCountryName = "Estonia"; break;
        case LBCountry.COUNTRY_KEY_SLOVAKIA: sCountryName = "Slovakia"; break;
        case LBCountry.COUNTRY_KEY_HUNGARY: sCountryName = "Hungary"; break;
        case LBCountry.COUNTRY_KEY_KUWAIT: sCountryName = "Kuwait"; break;
        case LBCountry.COUNTRY_KEY_ALBANIA: sCountryName = "Albania"; break;
        case LBCountry.COUNTRY_KEY_LITHUANIA: sCountryName = "Lithuania"; break;
        case LBCountry.COUNTRY_KEY_SAN_MARINO: sCountryName = "San Marino"; break;
		case LBCountry.COUNTRY_KEY_ROMANIA: sCountryName = "Romania"; break;
		case LBCountry.COUNTRY_KEY_SERBIA: sCountryName = "Serbia"; break;
		case LBCountry.COUNTRY_KEY_LUXEMBOURG: sCountryName = "Luxembourg"; break;
		case LBCountry.COUNTRY_KEY_ICELAND: sCountryName = "Iceland"; break;
		case LBCountry.COUNTRY_KEY_BOSNIA_AND_HERZGOVINA: sCountryName = "Bosnia and Herzegovina"; break;
		case LBCountry.COUNTRY_KEY_UNITED_ARAB_EMIRATES: sCountryName = "United Arab Emirates"; break;
		case LBCountry.COUNTRY_KEY_COSTA_RICA: sCountryName = "Costa Rica"; break;
		case LBCountry.COUNTRY_KEY_MACEDONIA: sCountryName = "Macedonia"; break;
		case LBCountry.COUNTRY_KEY_MALTA: sCountryName = "Malta"; break;
		case LBCountry.COUNTRY_KEY_SLOVENIA: sCountryName = "Slovenia"; break;
		// The parentheses are part of the returned name. Code that strips or splits them off
		// before calling getCountryKey gets -1 instead of 135. The same applies to the
		// parenthesised text returned for key 214.
		case LBCountry.COUNTRY_KEY_FALKLAND_ISLANDS_MALVINAS: sCountryName = "Falkland Islands (Malvinas)"; break;
		case LBCountry.COUNTRY_KEY_BAHRAIN: sCountryName = "Bahrain"; break;
		case LBCountry.COUNTRY_KEY_UZBEKISTAN: sCountryName = "Uzbekistan"; break;
		case LBCountry.COUNTRY_KEY_AZERBAIJAN: sCountryName = "Azerbaijan"; break;
		case LBCountry.COUNTRY_KEY_MONACO: sCountryName = "Monaco"; break;
		case LBCountry.COUNTRY_KEY_HAITI: sCountryName = "Haiti"; break;
		case LBCountry.COUNTRY_KEY_GUAM: sCountryName = "Guam"; break;
		case LBCountry.COUNTRY_KEY_JAMAICA: sCountryName = "Jamaica"; break;
		case LBCountry.COUNTRY_KEY_MICRONESIA: sCountryName = "Micronesia, Federated States of"; break;
		case LBCountry.COUNTRY_KEY_ECUADOR: sCountryName = "Ecuador"; break;
		case LBCountry.COUNTRY_KEY_COLOMBIA: sCountryName = "Colombia"; break;
		case LBCountry.COUNTRY_KEY_PERU: sCountryName = "Peru"; break;
		case LBCountry.COUNTRY_KEY_CAYMAN_ISLANDS: sCountryName = "Cayman Islands"; break;
		case LBCountry.COUNTRY_KEY_HONDURAS: sCountryName = "Honduras"; break;
		case LBCountry.COUNTRY_KEY_NETHERLANDS_ANTILLES: sCountryName = "Netherlands Antilles"; break;
		case LBCountry.COUNTRY_KEY_YEMEN: sCountryName = "Yemen"; break;
		// The qualifier after the comma is part of the name. A caller that displays or stores only
		// "Virgin Islands" and passes it back gets -1 rather than 151. The comma forms returned
		// for keys 143 and 209 behave the same way.
		case LBCountry.COUNTRY_KEY_VIRGIN_ISLANDS: sCountryName = "Virgin Islands, British"; break;
		case LBCountry.COUNTRY_KEY_SAINT_LUCIA: sCountryName = "Saint Lucia"; break;
		case LBCountry.COUNTRY_KEY_SYRIA: sCountryName = "Syria"; break;
		case LBCountry.COUNTRY_KEY_NICARAGUA: sCountryName = "Nicaragua"; break;	
		case LBCountry.COUNTRY_KEY_DOMINICAN_REPUBLIC: sCountryName = "Dominican Republic"; break;
		case LBCountry.COUNTRY_KEY_GUATEMALA: sCountryName = "Guatemala"; break;
		case LBCountry.COUNTRY_KEY_VENEZUELA: sCountryName = "Venezuela"; break;
		case LBCountry.COUNTRY_KEY_HEARD_ISLAND_AND_MCDONALD_ISLANDS: sCountryName = "Heard Island and McDonald Islands"; break;
		case LBCountry.COUNTRY_KEY_URUGUAY: sCountryName = "Uruguay"; break;
		case LBCountry.COUNTRY_KEY_JORDAN: sCountryName = "Jordan"; break;
		case LBCountry.COUNTRY_KEY_EL_SALVADOR: sCountryName = "El Salvador"; break;
		case LBCountry.COUNTRY_KEY_TRINIDAD_AND_TOBAGO: sCountryName = "Trinidad and Tobago"; break;
		case LBCountry.COUNTRY_KEY_SRI_LANKA: sCountryName = "Sri Lanka"; break;	
		case LBCountry.COUNTRY_KEY_BOUVET_ISLAND: sCountryName = "Bouvet Island"; break;
		case LBCountry.COUNTRY_KEY_MARSHALL_ISLANDS: sCountryName = "Marshall Islands"; break;
		case LBCountry.COUNTRY_KEY_COOK_ISLANDS: sCountryName = "Cook Islands"; break;
		case LBCountry.COUNTRY_KEY_GIBRALTAR: sCountryName = "Gibraltar"; break;
		case LBCountry.COUNTRY_KEY_PARAGUAY: sCountryName = "Paraguay"; break;
		case LBCountry.COUNTRY_KEY_ANTIGUA_AND_BARBUDA: sCountryName = "Antigua and Barbuda"; break;
		case LBCountry.COUNTRY_KEY_SAMOA: sCountryName = "Samoa"; break;
		case LBCountry.COUNTRY_KEY_SAINT_KITTS_AND_NEVIS: sCountryName = "Saint Kitts and Nevis"; break;
		case LBCountry.COUNTRY_KEY_PALAU: sCountryName = "Palau"; break;
		case LBCountry.COUNTRY_KEY_QATAR: sCountryName = "Qatar"; break;
		case LBCountry.COUNTRY_KEY_CAMBODIA: sCountryName = "Cambodia"; break;
		case LBCountry.COUNTRY_KEY_ANGUILLA: sCountryName = "Anguilla"; break;
		case LBCountry.COUNTRY_KEY_BARBADOS: sCountryName = "Barbados"; break;
		case LBCountry.COUNTRY_KEY_AMERICAN_SAMOA: sCountryName = "American Samoa"; break;
		case LBCountry.COUNTRY_KEY_TURKS_AND_CAICOS_ISLANDS: sCountryName = "Turks and Caicos Islands"; break;	
		case LBCountry.COUNTRY_KEY_NORTHERN_MARIANA_ISLANDS: sCountryName = "Northern Mariana Islands"; break;
		case LBCountry.COUNTRY_KEY_GRENADA: sCountryName = "Grenada"; break;	
		case LBCountry.COUNTRY_KEY_SAINT_VINCENT_AND_THE_GRENADINES: sCountryName = "Saint Vincent and the Grenadines"; break;
		case LBCountry.COUNTRY_KEY_MACAU: sCountryName = "Macau"; break;
		case LBCountry.COUNTRY_KEY_CROATIA: sCountryName = "Croatia"; break;
		case LBCountry.COUNTRY_KEY_GUYANA: sCountryName = "Guyana"; break;
		case LBCountry.COUNTRY_KEY_CUBA: sCountryName = "Cuba"; break;
		case LBCountry.COUNTRY_KEY_MONGOLIA: sCountryName = "Mongolia"; break;
		case LBCountry.COUNTRY_KEY_SURINAME: sCountryName = "Suriname"; break;
		case LBCountry.COUNTRY_KEY_PAPUA_NEW_GUINA: sCountryName = "Papua New Guinea"; break;
		case LBCountry.COUNTRY_KEY_ARUBA: sCountryName = "Aruba"; break;
		case LBCountry.COUNTRY_KEY_VANUATU: sCountryName = "Vanuatu"; break;
		case LBCountry.COUNTRY_KEY_FIJI: sCountryName = "Fiji"; break;
		case LBCountry.COUNTRY_KEY_MONTSERRAT: sCountryName = "Montserrat"; break;
		case LBCountry.COUNTRY_KEY_NEPAL: sCountryName = "Nepal"; break;
		case LBCountry.COUNTRY_KEY_GUERNSEY: sCountryName = "Guernsey"; break;
		case LBCountry.COUNTRY_KEY_KYRGYZSTAN: sCountryName = "Kyrgyzstan"; break;
		case LBCountry.COUNTRY_KEY_ISLE_OF_MAN: sCountryName = "Isle of Man"; break;
		case LBCountry.COUNTRY_KEY_GUINEA: sCountryName = "Guinea"; break;
		case LBCountry.COUNTRY_KEY_MYANMAR: sCountryName = "Myanmar"; break;
		case LBCountry.COUNTRY_KEY_ETHIOPIA: sCountryName = "Ethiopia"; break;
		case LBCountry.COUNTRY_KEY_BHUTAN: sCountryName = "Bhutan"; break;
		case LBCountry.COUNTRY_KEY_ALAND_ISLANDS: sCountryName = "Aland Islands"; break;
		case LBCountry.COUNTRY_KEY_CHAD: sCountryName = "Chad"; break;
		case LBCountry.COUNTRY_KEY_LIECHTENSTEIN: sCountryName = "Liechtenstein"; break;
		case LBCountry.COUNTRY_KEY_FAROE_ISLANDS: sCountryName = "Faroe Islands"; break;
		case LBCountry.COUNTRY_KEY_SOMALIA: sCountryName = "Somalia"; break;
		case LBCountry.COUNTRY_KEY_PALESTINIAN_TERRITORY: sCountryName = "Palestinian Territory, Occupied"; break;
		case LBCountry.COUNTRY_KEY_MAURITANIA: sCountryName = "Mauritania"; break;
		case LBCountry.COUNTRY_KEY_BURUNDI: sCountryName = "Burundi"; break;
		case LBCountry.COUNTRY_KEY_MARTINIQUE: sCountryName = "Martinique"; break;
		case LBCountry.COUNTRY_KEY_GUADELOUPE: sCountryName = "Guadeloupe"; break;
		case LBCountry.COUNTRY_KEY_HOLY_SEE_VATICAN_CITY_STATE: sCountryName = "Holy See (Vatican City State)"; break;
		case LBCountry.COUNTRY_KEY_TURKMENISTAN: sCountryName = "Turkmenistan"; break;
		case LBCountry.COUNTRY_KEY_JERSEY: sCountryName = "Jersey"; break;
		case LBCountry.COUNTRY_KEY_MAYOTTE: sCountryName = "Mayotte"; break;
		case LBCountry.COUNTRY_KEY_ANDORRA: sCountryName = "Andorra"; break;
		case LBCountry.COUNTRY_KEY_ANTARCTICA: sCountryName = "Antarctica"; break;
		case LBCountry.COUNTRY_KEY_GREENLAND: sCountryName = "Greenland"; break;
		case LBCountry.COUNTRY_KEY_GUINEA_BISSAU: sCountryName = "Guinea-Bissau"; break;
		case LBCountry.COUNTRY_KEY_ERITREA: sCountryName = "Eritrea"; break;
		case LBCountry.COUNTRY_KEY_FRENCH_GUIANA: sCountryName = "French Guiana"; break;
		case LBCountry.COUNTRY_KEY_WALLIS_AND_FUTUNA: sCountryName = "Wallis and Futuna"; break;
		case LBCountry.COUNTRY_KEY_FRENCH_POLYNESIA: sCountryName = "French Polynesia"; break;
		case LBCountry.COUNTRY_KEY_MALDIVES: sCountryName = "Maldives"; break;
		case LBCountry.COUNTRY_KEY_DJIBOUTI: sCountryName = "Djibouti"; break;
		case LBCountry.COUNTRY_KEY_SAO_TOME_AND_PRINCIPE: sCountryName = "Sao Tome and Principe"; break;
		case LBCountry.COUNTRY_KEY_SAINT_PIERRE_AND_MIQUELON: sCountryName = "Saint Pierre and Miquelon"; break;
		case LBCountry.COUNTRY_KEY_SOLOMON_ISLANDS: sCountryName = "Solomon Islands"; break;
		case LBCountry.COUNTRY_KEY_TUVALU: sCountryName = "Tuvalu"; break;
		case LBCountry.COUNTRY_KEY_KIRIBATI: sCountryName = "Kiribati"; break;
		case LBCountry.COUNTRY_KEY_TONGA: sCountryName = "Tonga"; break;
		case LBCountry.COUNTRY_KEY_NIUE: sCountryName = "Niue"; break;
		case LBCountry.COUNTRY_KEY_TOKELAU: sCountryName = "Tokelau"; break;
		case LBCountry.COUNTRY_KEY_NAURU: sCountryName = "Nauru"; break;
		// This case holds the highest key, 238. A new entry needs a case added here with exactly
		// the name string used in getCountryKey, or its key falls to the default branch and comes
		// back as an empty string.
		case LBCountry.COUNTRY_KEY_NORFOLK_ISLAND: sCountryName = "Norfolk Island"; break;

		// Any int without a case lands here, for example 0, 64, 500 or -1, the not-found value of
		// getCountryKey. The method returns "" rather than throwing. So
		// getCountryFromKey(getCountryKey("Atlantis")) passes -1 into this branch and yields ""
		// without an error, provided the name itself is not null.
		default: sCountryName = ""; break;
		}
		
		// Every case above assigns a non-empty name, so an empty result means the key was not
		// matched. Callers can test isEmpty() on the value to tell a missing entry from a real
		// one.
		return sCountryName;
	}
}

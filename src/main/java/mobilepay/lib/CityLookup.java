/*
 * Holds a fixed table of states, each with a code, a name and some cities, and turns it into
 * objects on first use. After that, getStates returns the same array each time. Lookup compares
 * codes while ignoring case.
 */
package mobilepay.lib;

/**
 * US states (with DC) and some of their cities, for the card address of the card payment form.
 */
public class CityLookup {
	/**
	 * Each entry is "CODE|Name|city|city…": at least code and name, then zero or more cities.
	 */
	private static final String[] DATA = {
		"AL|Alabama|Montgomery|Birmingham",
		"AK|Alaska|Juneau|Anchorage",
		"AZ|Arizona|Phoenix|Tucson",
		"AR|Arkansas|Little Rock|Fort Smith",
		"CA|California|Sacramento|Los Angeles|San Diego|San Francisco",
		"CO|Colorado|Denver|Colorado Springs",
		"CT|Connecticut|Hartford|Bridgeport",
		"DE|Delaware|Dover|Wilmington",
		"DC|District of Columbia|Washington",
		"FL|Florida|Tallahassee|Jacksonville|Miami",
		"GA|Georgia|Atlanta|Savannah",
		"HI|Hawaii|Honolulu",
		"ID|Idaho|Boise",
		"IL|Illinois|Springfield|Chicago",
		"IN|Indiana|Indianapolis|Fort Wayne",
		"IA|Iowa|Des Moines|Cedar Rapids",
		"KS|Kansas|Topeka|Wichita",
		"KY|Kentucky|Frankfort|Louisville",
		"LA|Louisiana|Baton Rouge|New Orleans",
		"ME|Maine|Augusta|Portland",
		"MD|Maryland|Annapolis|Baltimore",
		"MA|Massachusetts|Boston|Worcester",
		"MI|Michigan|Lansing|Detroit",
		"MN|Minnesota|Saint Paul|Minneapolis",
		"MS|Mississippi|Jackson|Gulfport",
		"MO|Missouri|Jefferson City|Kansas City|St. Louis",
		"MT|Montana|Helena|Billings",
		"NE|Nebraska|Lincoln|Omaha",
		"NV|Nevada|Carson City|Las Vegas",
		"NH|New Hampshire|Concord|Manchester",
		"NJ|New Jersey|Trenton|Newark",
		"NM|New Mexico|Santa Fe|Albuquerque",
		"NY|New York|Albany|New York",
		"NC|North Carolina|Raleigh|Charlotte",
		"ND|North Dakota|Bismarck|Fargo",
		"OH|Ohio|Columbus|Cleveland",
		"OK|Oklahoma|Oklahoma City|Tulsa",
		"OR|Oregon|Salem|Portland",
		"PA|Pennsylvania|Harrisburg|Philadelphia|Pittsburgh",
		"RI|Rhode Island|Providence",
		"SC|South Carolina|Columbia|Charleston",
		"SD|South Dakota|Pierre|Sioux Falls",
		"TN|Tennessee|Nashville|Memphis",
		"TX|Texas|Austin|Houston|Dallas|San Antonio",
		"UT|Utah|Salt Lake City",
		"VT|Vermont|Montpelier|Burlington",
		"VA|Virginia|Richmond|Virginia Beach",
		"WA|Washington|Olympia|Seattle",
		"WV|West Virginia|Charleston|Huntington",
		"WI|Wisconsin|Madison|Milwaukee",
		"WY|Wyoming|Cheyenne|Casper"
	};

	/**
	 * Built lazily; the synchronized getStates builds it only once, even when threads race.
	 */
	private static CityLookup[] states;

	public final String code;
	public final String[] cities;
	private final String name;

	private CityLookup(String code, String name, String[] cities) {
		this.code = code;
		this.name = name;
		this.cities = cities;
	}

	public String getName() {
		return name;
	}

	public static synchronized CityLookup[] getStates() {
		if (states == null) {
			states = new CityLookup[DATA.length];
			for (int i = 0; i < DATA.length; i++) {
				String[] parts = DATA[i].split("\\|");
				// Every part after the first two is a city, so "HI|Hawaii|Honolulu" gives the
				// cities {"Honolulu"}.
				String[] cities = new String[parts.length - 2];
				System.arraycopy(parts, 2, cities, 0, cities.length);
				states[i] = new CityLookup(parts[0], parts[1], cities);
			}
		}
		// The same array is returned to every caller, so changes a caller makes to it are seen by
		// all.
		return states;
	}

	/**
	 * The state of that code (any case), or null.
	 */
	public static CityLookup lookup(String code) {
		// A linear scan; a null or unknown code matches nothing and gives null.
		for (CityLookup state : getStates())
			if (state.code.equalsIgnoreCase(code))
				return state;
		return null;
	}
}

/*
 * Builds a fixed, in-memory list of countries, each with a numeric id, a display name and a
 * two-letter code, and finds a country in such a list by its code. Each call to buildCountryList
 * makes a new mutable ArrayList with new Country objects, except for the shared defaultCountry
 * instance, which every list contains. findByCode works on any list of countries, not only ones
 * built here, and walks it in order.
 */
package app.util;

import app.geometry.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryList {
	/**
	 * Id 0 sets this entry apart from the numbered entries, which run from 1 to 236. Because the
	 * same instance is added to each built list, findByCode(buildCountryList(), "US") returns this
	 * exact object, so a reference comparison with defaultCountry also holds.
	 */
	public static final Country defaultCountry = new Country(0, "United States of America (the)", "US");
	
	/**
	 * Linear scan that returns the first country whose code equals the argument exactly. The match
	 * is case-sensitive, so "gb" finds nothing while "GB" finds the United Kingdom entry. If no
	 * entry matches, including when the list is empty, the result is null, so callers must handle
	 * null or fall back, for example to defaultCountry.
	 */
	public static Country findByCode(List<Country> countries, String countryCode) {
		for(Country country:countries) {
			if(country.getCode().equals(countryCode)) {
				return country;
			}
		}
		
		return null;
	}

	/**
	 * Entries are added in one fixed order, and a list built here holds 237 countries: ids 1 to
	 * 236 plus defaultCountry. Index 0 holds id 1 and index 223 holds id 224, so up to that point
	 * index equals id minus 1. Index 224 holds defaultCountry with id 0, and from index 225 onward
	 * index equals id. Code should therefore not use an id as a list position.
	 */
	public static List<Country> buildCountryList() {
		List<Country> countries = new ArrayList<Country>();
		// Numbering starts at 1 because id 0 belongs to defaultCountry.
		countries.add(new Country(1, "Andorra", "AD"));
		countries.add(new Country(2, "Afghanistan", "AF"));
		// Some names keep diacritics, such as this one, Côte d'Ivoire, Curaçao and Réunion. A
		// search on the name text with plain letters, such as "Reunion", does not match them.
		countries.add(new Country(3, "Åland Islands", "AX"));
		countries.add(new Country(4, "Albania", "AL"));
		countries.add(new Country(5, "Algeria", "DZ"));
		countries.add(new Country(6, "American Samoa", "AS"));
		countries.add(new Country(7, "Angola", "AO"));
		countries.add(new Country(8, "Anguilla", "AI"));
		countries.add(new Country(9, "Antigua and Barbuda", "AG"));
		countries.add(new Country(10, "Argentina", "AR"));
		countries.add(new Country(11, "Armenia", "AM"));
		countries.add(new Country(12, "Aruba", "AW"));
		countries.add(new Country(13, "Australia", "AU"));
		countries.add(new Country(14, "Austria", "AT"));
		countries.add(new Country(15, "Azerbaijan", "AZ"));
		// Where a name has a leading article, the article comes after the name in parentheses, as
		// in "Bahamas (the)". Matching or sorting on the name string has to use this exact form.
		countries.add(new Country(16, "Bahamas (the)", "BS"));
		countries.add(new Country(17, "Bahrain", "BH"));
		countries.add(new Country(18, "Bangladesh", "BD"));
		countries.add(new Country(19, "Barbados", "BB"));
		countries.add(new Country(20, "Belarus", "BY"));
		countries.add(new Country(21, "Belgium", "BE"));
		countries.add(new Country(22, "Belize", "BZ"));
		countries.add(new Country(23, "Benin", "BJ"));
		countries.add(new Country(24, "Bermuda", "BM"));
		countries.add(new Country(25, "Bhutan", "BT"));
		countries.add(new Country(26, "Bolivia (Plurinational State of)", "BO"));
		countries.add(new Country(27, "Bonaire, Sint Eustatius and Saba", "BQ"));
		countries.add(new Country(28, "Bosnia and Herzegovina", "BA"));
		countries.add(new Country(29, "Botswana", "BW"));
		countries.add(new Country(30, "Brazil", "BR"));
		countries.add(new Country(31, "Brunei Darussalam", "BN"));
		countries.add(new Country(32, "Bulgaria", "BG"));
		countries.add(new Country(33, "Burkina Faso", "BF"));
		countries.add(new Country(34, "Burundi", "BI"));
		countries.add(new Country(35, "Cabo Verde", "CV"));
		countries.add(new Country(36, "Cambodia", "KH"));
		countries.add(new Country(37, "Cameroon", "CM"));
		countries.add(new Country(38, "Canada", "CA"));
		countries.add(new Country(39, "Cayman Islands (the)", "KY"));
		countries.add(new Country(40, "Central African Republic (the)", "CF"));
		countries.add(new Country(41, "Chad", "TD"));
		countries.add(new Country(42, "Chile", "CL"));
		countries.add(new Country(43, "China", "CN"));
		countries.add(new Country(44, "Christmas Island", "CX"));
		countries.add(new Country(45, "Cocos (Keeling) Islands (the)", "CC"));
		countries.add(new Country(46, "Colombia", "CO"));
		countries.add(new Country(47, "Comoros (the)", "KM"));
		countries.add(new Country(48, "Congo (the Democratic Republic of the)", "CD"));
		countries.add(new Country(49, "Congo (the)", "CG"));
		countries.add(new Country(50, "Cook Islands (the)", "CK"));
		countries.add(new Country(51, "Costa Rica", "CR"));
		countries.add(new Country(52, "Côte d'Ivoire", "CI"));
		countries.add(new Country(53, "Croatia", "HR"));
		countries.add(new Country(54, "Cuba", "CU"));
		countries.add(new Country(55, "Curaçao", "CW"));
		countries.add(new Country(56, "Cyprus", "CY"));
		countries.add(new Country(57, "Czech Republic (the)", "CZ"));
		countries.add(new Country(58, "Denmark", "DK"));
		countries.add(new Country(59, "Djibouti", "DJ"));
		countries.add(new Country(60, "Dominica", "DM"));
		countries.add(new Country(61, "Dominican Republic (the)", "DO"));
		countries.add(new Country(62, "Ecuador", "EC"));
		countries.add(new Country(63, "Egypt", "EG"));
		countries.add(new Country(64, "El Salvador", "SV"));
		countries.add(new Country(65, "Eritrea", "ER"));
		countries.add(new Country(66, "Estonia", "EE"));
		countries.add(new Country(67, "Ethiopia", "ET"));
		// A name can contain square brackets as well as parentheses, so code that parses names
		// cannot assume a single parenthesised suffix.
		countries.add(new Country(68, "Falkland Islands (the) [Malvinas]", "FK"));
		countries.add(new Country(69, "Faroe Islands (the)", "FO"));
		countries.add(new Country(70, "Fiji", "FJ"));
		countries.add(new Country(71, "Finland", "FI"));
		countries.add(new Country(72, "France", "FR"));
		countries.add(new Country(73, "French Guiana", "GF"));
		countries.add(new Country(74, "French Polynesia", "PF"));
		countries.add(new Country(75, "Gabon", "GA"));
		countries.add(new Country(76, "Gambia (the)", "GM"));
		countries.add(new Country(77, "Georgia", "GE"));
		countries.add(new Country(78, "Germany", "DE"));
		countries.add(new Country(79, "Ghana", "GH"));
		countries.add(new Country(80, "Gibraltar", "GI"));
		countries.add(new Country(81, "Greece", "GR"));
		countries.add(new Country(82, "Greenland", "GL"));
		countries.add(new Country(83, "Grenada", "GD"));
		countries.add(new Country(84, "Guadeloupe", "GP"));
		countries.add(new Country(85, "Guam", "GU"));
		countries.add(new Country(86, "Guatemala", "GT"));
		countries.add(new Country(87, "Guernsey", "GG"));
		countries.add(new Country(88, "Guinea", "GN"));
		countries.add(new Country(89, "Guinea-Bissau", "GW"));
		countries.add(new Country(90, "Guyana", "GY"));
		countries.add(new Country(91, "Haiti", "HT"));
		countries.add(new Country(92, "Holy See (the)", "VA"));
		countries.add(new Country(93, "Honduras", "HN"));
		countries.add(new Country(94, "Hong Kong", "HK"));
		countries.add(new Country(95, "Hungary", "HU"));
		countries.add(new Country(96, "Iceland", "IS"));
		countries.add(new Country(97, "India", "IN"));
		countries.add(new Country(98, "Indonesia", "ID"));
		countries.add(new Country(99, "Iran (Islamic Republic of)", "IR"));
		countries.add(new Country(100, "Iraq", "IQ"));
		countries.add(new Country(101, "Ireland", "IE"));
		countries.add(new Country(102, "Isle of Man", "IM"));
		countries.add(new Country(103, "Israel", "IL"));
		countries.add(new Country(104, "Italy", "IT"));
		countries.add(new Country(105, "Jamaica", "JM"));
		countries.add(new Country(106, "Japan", "JP"));
		countries.add(new Country(107, "Jersey", "JE"));
		countries.add(new Country(108, "Jordan", "JO"));
		countries.add(new Country(109, "Kazakhstan", "KZ"));
		countries.add(new Country(110, "Kenya", "KE"));
		countries.add(new Country(111, "Kiribati", "KI"));
		countries.add(new Country(112, "Korea (the Democratic People's Republic of)", "KP"));
		countries.add(new Country(113, "Korea (the Republic of)", "KR"));
		countries.add(new Country(114, "Kuwait", "KW"));
		countries.add(new Country(115, "Kyrgyzstan", "KG"));
		countries.add(new Country(116, "Lao People's Democratic Republic (the)", "LA"));
		countries.add(new Country(117, "Latvia", "LV"));
		countries.add(new Country(118, "Lebanon", "LB"));
		countries.add(new Country(119, "Lesotho", "LS"));
		countries.add(new Country(120, "Liberia", "LR"));
		countries.add(new Country(121, "Libya", "LY"));
		countries.add(new Country(122, "Liechtenstein", "LI"));
		countries.add(new Country(123, "Lithuania", "LT"));
		countries.add(new Country(124, "Luxembourg", "LU"));
		countries.add(new Country(125, "Macao", "MO"));
		countries.add(new Country(126, "Macedonia (the former Yugoslav Republic of)", "MK"));
		countries.add(new Country(127, "Madagascar", "MG"));
		countries.add(new Country(128, "Malawi", "MW"));
		countries.add(new Country(129, "Malaysia", "MY"));
		countries.add(new Country(130, "Maldives", "MV"));
		countries.add(new Country(131, "Mali", "ML"));
		countries.add(new Country(132, "Malta", "MT"));
		countries.add(new Country(133, "Marshall Islands (the)", "MH"));
		countries.add(new Country(134, "Martinique", "MQ"));
		countries.add(new Country(135, "Mauritania", "MR"));
		countries.add(new Country(136, "Mauritius", "MU"));
		countries.add(new Country(137, "Mayotte", "YT"));
		countries.add(new Country(138, "Mexico", "MX"));
		countries.add(new Country(139, "Micronesia (Federated States of)", "FM"));
		countries.add(new Country(140, "Moldova (the Republic of)", "MD"));
		countries.add(new Country(141, "Monaco", "MC"));
		countries.add(new Country(142, "Mongolia", "MN"));
		countries.add(new Country(143, "Montenegro", "ME"));
		countries.add(new Country(144, "Montserrat", "MS"));
		countries.add(new Country(145, "Morocco", "MA"));
		countries.add(new Country(146, "Mozambique", "MZ"));
		countries.add(new Country(147, "Myanmar", "MM"));
		countries.add(new Country(148, "Namibia", "NA"));
		countries.add(new Country(149, "Nauru", "NR"));
		countries.add(new Country(150, "Nepal", "NP"));
		countries.add(new Country(151, "Netherlands (the)", "NL"));
		countries.add(new Country(152, "New Caledonia", "NC"));
		countries.add(new Country(153, "New Zealand", "NZ"));
		countries.add(new Country(154, "Nicaragua", "NI"));
		countries.add(new Country(155, "Niger (the)", "NE"));
		countries.add(new Country(156, "Nigeria", "NG"));
		countries.add(new Country(157, "Niue", "NU"));
		countries.add(new Country(158, "Norfolk Island", "NF"));
		countries.add(new Country(159, "Northern Mariana Islands (the)", "MP"));
		countries.add(new Country(160, "Norway", "NO"));
		countries.add(new Country(161, "Oman", "OM"));
		countries.add(new Country(162, "Pakistan", "PK"));
		countries.add(new Country(163, "Palau", "PW"));
		countries.add(new Country(164, "Panama", "PA"));
		countries.add(new Country(165, "Papua New Guinea", "PG"));
		countries.add(new Country(166, "Paraguay", "PY"));
		countries.add(new Country(167, "Peru", "PE"));
		countries.add(new Country(168, "Philippines (the)", "PH"));
		countries.add(new Country(169, "Poland", "PL"));
		countries.add(new Country(170, "Portugal", "PT"));
		countries.add(new Country(171, "Puerto Rico", "PR"));
		countries.add(new Country(172, "Qatar", "QA"));
		countries.add(new Country(173, "Réunion", "RE"));
		countries.add(new Country(174, "Romania", "RO"));
		countries.add(new Country(175, "Russian Federation (the)", "RU"));
		countries.add(new Country(176, "Rwanda", "RW"));
		countries.add(new Country(177, "Saint Barthélemy", "BL"));
		countries.add(new Country(178, "Saint Helena, Ascension and Tristan da Cunha", "SH"));
		countries.add(new Country(179, "Saint Kitts and Nevis", "KN"));
		countries.add(new Country(180, "Saint Lucia", "LC"));
		countries.add(new Country(181, "Saint Martin (French part)", "MF"));
		countries.add(new Country(182, "Saint Pierre and Miquelon", "PM"));
		countries.add(new Country(183, "Saint Vincent and the Grenadines", "VC"));
		countries.add(new Country(184, "Samoa", "WS"));
		countries.add(new Country(185, "San Marino", "SM"));
		countries.add(new Country(186, "Sao Tome and Principe", "ST"));
		countries.add(new Country(187, "Saudi Arabia", "SA"));
		countries.add(new Country(188, "Senegal", "SN"));
		countries.add(new Country(189, "Serbia", "RS"));
		countries.add(new Country(190, "Seychelles", "SC"));
		countries.add(new Country(191, "Sierra Leone", "SL"));
		countries.add(new Country(192, "Singapore", "SG"));
		countries.add(new Country(193, "Sint Maarten (Dutch part)", "SX"));
		countries.add(new Country(194, "Slovakia", "SK"));
		countries.add(new Country(195, "Slovenia", "SI"));
		countries.add(new Country(196, "Solomon Islands", "SB"));
		countries.add(new Country(197, "Somalia", "SO"));
		countries.add(new Country(198, "South Africa", "ZA"));
		countries.add(new Country(199, "Spain", "ES"));
		countries.add(new Country(200, "Sri Lanka", "LK"));
		countries.add(new Country(201, "Sudan (the)", "SD"));
		countries.add(new Country(202, "Suriname", "SR"));
		countries.add(new Country(203, "Svalbard and Jan Mayen", "SJ"));
		countries.add(new Country(204, "Swaziland", "SZ"));
		countries.add(new Country(205, "Sweden", "SE"));
		countries.add(new Country(206, "Switzerland", "CH"));
		countries.add(new Country(207, "Syrian Arab Republic", "SY"));
		countries.add(new Country(208, "Taiwan (Province of China)", "TW"));
		countries.add(new Country(209, "Tajikistan", "TJ"));
		countries.add(new Country(210, "Tanzania, United Republic of", "TZ"));
		countries.add(new Country(211, "Thailand", "TH"));
		countries.add(new Country(212, "Timor-Leste", "TL"));
		countries.add(new Country(213, "Togo", "TG"));
		countries.add(new Country(214, "Tonga", "TO"));
		countries.add(new Country(215, "Trinidad and Tobago", "TT"));
		countries.add(new Country(216, "Tunisia", "TN"));
		countries.add(new Country(217, "Turkey", "TR"));
		countries.add(new Country(218, "Turkmenistan", "TM"));
		countries.add(new Country(219, "Turks and Caicos Islands (the)", "TC"));
		countries.add(new Country(220, "Tuvalu", "TV"));
		countries.add(new Country(221, "Uganda", "UG"));
		countries.add(new Country(222, "Ukraine", "UA"));
		countries.add(new Country(223, "United Arab Emirates (the)", "AE"));
		// The entries just before and after this one have ids 224 and 225. defaultCountry, which
		// has id 0, is placed between them and so breaks the id sequence at this position.
		countries.add(new Country(224, "United Kingdom", "GB"));
		// The shared default instance goes in by reference, not as a new Country, so the list has
		// exactly one US entry and it is identical to defaultCountry.
		countries.add(defaultCountry);
		// Numbering continues from 225 right after the United Kingdom's id 224. Id 0 does not use
		// up a number in the main sequence.
		countries.add(new Country(225, "Uruguay", "UY"));
		countries.add(new Country(226, "Uzbekistan", "UZ"));
		countries.add(new Country(227, "Vanuatu", "VU"));
		countries.add(new Country(228, "Venezuela (Bolivarian Republic of)", "VE"));
		countries.add(new Country(229, "Viet Nam", "VN"));
		countries.add(new Country(230, "Virgin Islands (British)", "VG"));
		countries.add(new Country(231, "Virgin Islands (U.S.)", "VI"));
		countries.add(new Country(232, "Wallis and Futuna", "WF"));
		countries.add(new Country(233, "Western Sahara", "EH"));
		countries.add(new Country(234, "Yemen", "YE"));
		countries.add(new Country(235, "Zambia", "ZM"));
		countries.add(new Country(236, "Zimbabwe", "ZW"));
		// The caller owns the returned list and may change it. Later calls still build a new list,
		// but changes to the shared defaultCountry object, if Country allows them, would show in
		// every list.
		return countries;
	}

}

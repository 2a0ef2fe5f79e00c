/*
 * Maps item category IDs to display names and back, and groups the names into five lists for
 * pickers. getCategory goes from a number to a name through a switch; getCategoryID goes from a
 * name to a number through exact string matches; the five list methods return names in display
 * order. The same spellings appear in all three places, so a name added or renamed in one must be
 * changed in the others, or lookups between them fail.
 */
package com.beltafen.lookbook.model;

import java.util.ArrayList;

/*
 * LBItemCategory.java
 * 
 * Stores and manages data regarding the category an item may be assigned to.
 */
public class LBItemCategory
{
	/**
	 * Each ID must stay unique, because the switch in getCategory uses these constants as case
	 * labels and the compiler rejects duplicate labels. The values are not consecutive; for
	 * example 13 and 19 to 21 have no constant, and those IDs get no name here.
	 */
	private static final int CATEGORY_ID_BAGS = 1;
	private static final int CATEGORY_ID_BELTS = 2;
	private static final int CATEGORY_ID_GLOVES = 3;
	private static final int CATEGORY_ID_SCARVES = 4;
	private static final int CATEGORY_ID_JEWELRY = 5;
	private static final int CATEGORY_ID_TIES = 6;
	private static final int CATEGORY_ID_HATS = 7;
	private static final int CATEGORY_ID_EYEWEAR = 8;
	private static final int CATEGORY_ID_WATCHES = 9;
	private static final int CATEGORY_ID_SOCKS = 10;
	private static final int CATEGORY_ID_LEGWEAR = 11;
	private static final int CATEGORY_ID_HAIR_ACCESSORIES = 12;
	/**
	 * The remaining constants are not in numeric order (ART 65 follows SKINCARE 77); order does
	 * not matter to either lookup.
	 */
	private static final int CATEGORY_ID_PANTS = 14;
	private static final int CATEGORY_ID_JEANS = 15;
	private static final int CATEGORY_ID_SHORTS = 16;
	private static final int CATEGORY_ID_SKIRTS = 17;
	private static final int CATEGORY_ID_DRESSES = 18;
	private static final int CATEGORY_ID_SUITS = 22;
	private static final int CATEGORY_ID_ONE_PIECES = 24;
	private static final int CATEGORY_ID_SHIRTS = 26;
	private static final int CATEGORY_ID_VESTS = 27;
	private static final int CATEGORY_ID_CARDIGANS = 28;
	private static final int CATEGORY_ID_BLAZERS = 30;
	private static final int CATEGORY_ID_INTIMATES = 33;
	private static final int CATEGORY_ID_SWEATERS = 34;
	private static final int CATEGORY_ID_SWIM = 35;
	private static final int CATEGORY_ID_SANDALS = 36;
	private static final int CATEGORY_ID_BOOTS = 37;
	private static final int CATEGORY_ID_FLATS = 38;
	private static final int CATEGORY_ID_HEELS_AND_WEDGES = 40;
	private static final int CATEGORY_ID_SNEAKERS = 41;
	private static final int CATEGORY_ID_DRESS_SHOES = 42;
	private static final int CATEGORY_ID_UMBRELLAS = 49;
	private static final int CATEGORY_ID_CUFFLINKS = 51;
	private static final int CATEGORY_ID_TOPS = 53;
	private static final int CATEGORY_ID_SUSPENDERS = 55;
	private static final int CATEGORY_ID_WALLETS = 57;
	private static final int CATEGORY_ID_OUTERWEAR = 59;
	private static final int CATEGORY_ID_FRAGRANCE = 61;
	private static final int CATEGORY_ID_HAIR_BEAUTY = 63;
	private static final int CATEGORY_ID_MAKE_UP = 75;
	private static final int CATEGORY_ID_SKINCARE = 77;
	private static final int CATEGORY_ID_ART = 65;
	private static final int CATEGORY_ID_HOME = 71;
	private static final int CATEGORY_ID_LIFESTYLE = 73;
	private static final int CATEGORY_ID_MEDIA = 69;
	private static final int CATEGORY_ID_TECH = 67;

	/**
	 * Returns the display name for a numeric category ID, for example 40 gives "Heels & Wedges"
	 * and 15 gives "Jeans".
	 */
	public static String getCategory(int nCategoryID)
	{
		// Any ID with no case below, such as 13, 0 or -1, falls through the switch and gets this
		// empty string, so callers should test for length zero rather than null.
		String sName = "";
		// Every case ends in break; removing one would let the next name overwrite this one.
		switch (nCategoryID)
		{
			case CATEGORY_ID_BAGS:
				sName = "Bags";
				break;
			case CATEGORY_ID_BELTS:
				sName = "Belts";
				break;
			case CATEGORY_ID_GLOVES:
				sName = "Gloves";
				break;
			case CATEGORY_ID_SCARVES:
				sName = "Scarves";
				break;
			case CATEGORY_ID_JEWELRY:
				sName = "Jewelry";
				break;
			case CATEGORY_ID_TIES:
				sName = "Ties";
				break;
			case CATEGORY_ID_HATS:
				sName = "Hats";
				break;
			case CATEGORY_ID_EYEWEAR:
				sName = "Eyewear";
				break;
			case CATEGORY_ID_WATCHES:
				sName = "Watches";
				break;
			case CATEGORY_ID_SOCKS:
				sName = "Socks";
				break;
			case CATEGORY_ID_LEGWEAR:
				sName = "Legwear";
				break;
			case CATEGORY_ID_HAIR_ACCESSORIES:
				// This name and "Hair - Beauty" share a prefix but are separate categories with
				// different IDs, 12 and 63.
				sName = "Hair - Accessories";
				break;
			case CATEGORY_ID_PANTS:
				sName = "Pants";
				break;
			case CATEGORY_ID_JEANS:
				sName = "Jeans";
				break;
			case CATEGORY_ID_SHORTS:
				sName = "Shorts";
				break;
			case CATEGORY_ID_SKIRTS:
				sName = "Skirts";
				break;
			case CATEGORY_ID_DRESSES:
				sName = "Dresses";
				break;
			case CATEGORY_ID_SUITS:
				sName = "Suits";
				break;
			case CATEGORY_ID_ONE_PIECES:
				sName = "One-Pieces";
				break;
			case CATEGORY_ID_SHIRTS:
				sName = "Shirts";
				break;
			case CATEGORY_ID_VESTS:
				sName = "Vests";
				break;
			case CATEGORY_ID_CARDIGANS:
				sName = "Cardigans";
				break;
			case CATEGORY_ID_BLAZERS:
				sName = "Blazers";
				break;
			case CATEGORY_ID_INTIMATES:
				sName = "Intimates";
				break;
			case CATEGORY_ID_SWEATERS:
				sName = "Sweaters";
				break;
			case CATEGORY_ID_SWIM:
				sName = "Swim";
				break;
			case CATEGORY_ID_SANDALS:
				sName = "Sandals";
				break;
			case CATEGORY_ID_BOOTS:
				sName = "Boots";
				break;
			case CATEGORY_ID_FLATS:
				sName = "Flats";
				break;
			case CATEGORY_ID_HEELS_AND_WEDGES:
				// The ampersand and spaces must match the strings in getCategoryID and
				// getShoeCategories exactly for a round trip to work.
				sName = "Heels & Wedges";
				break;
			case CATEGORY_ID_SNEAKERS:
				sName = "Sneakers";
				break;
			case CATEGORY_ID_DRESS_SHOES:
				sName = "Dress Shoes";
				break;
			case CATEGORY_ID_UMBRELLAS:
				sName = "Umbrellas";
				break;
			case CATEGORY_ID_CUFFLINKS:
				sName = "Cufflinks";
				break;
			case CATEGORY_ID_TOPS:
				sName = "Tops";
				break;
			case CATEGORY_ID_SUSPENDERS:
				sName = "Suspenders";
				break;
			case CATEGORY_ID_WALLETS:
				sName = "Wallets";
				break;
			case CATEGORY_ID_OUTERWEAR:
				sName = "Outerwear";
				break;
			case CATEGORY_ID_FRAGRANCE:
				sName = "Fragrance";
				break;
			case CATEGORY_ID_HAIR_BEAUTY:
				sName = "Hair - Beauty";
				break;
			case CATEGORY_ID_MAKE_UP:
				sName = "Make-up";
				break;
			case CATEGORY_ID_SKINCARE:
				sName = "Skincare";
				break;
			case CATEGORY_ID_ART:
				sName = "Art";
				break;
			case CATEGORY_ID_HOME:
				sName = "Home";
				break;
			case CATEGORY_ID_LIFESTYLE:
				sName = "Lifestyle";
				break;
			case CATEGORY_ID_MEDIA:
				sName = "Media";
				break;
			case CATEGORY_ID_TECH:
				sName = "Tech";
				break;
		}

		return sName;
	}

	/**
	 * Reverses getCategory: for example "Heels & Wedges" gives 40, and getCategory(40) gives the
	 * same text back.
	 */
	public static int getCategoryID(String sCategory)
	{
		// Stays -1 when no branch matches, which is what callers get for unknown or misspelled
		// names.
		int nID = -1;
		// Matching is exact and case-sensitive, so "blazers" or "Blazers " gives -1; a null
		// argument throws NullPointerException because equals is called on it.
		if (sCategory.equals("Blazers"))
		{
			nID = CATEGORY_ID_BLAZERS;
		}
		else if (sCategory.equals("Cardigans"))
		{
			nID = CATEGORY_ID_CARDIGANS;
		}
		else if (sCategory.equals("Dresses"))
		{
			nID = CATEGORY_ID_DRESSES;
		}
		else if (sCategory.equals("Intimates"))
		{
			nID = CATEGORY_ID_INTIMATES;
		}
		else if (sCategory.equals("Jeans"))
		{
			nID = CATEGORY_ID_JEANS;
		}
		else if (sCategory.equals("One-Pieces"))
		{
			nID = CATEGORY_ID_ONE_PIECES;
		}
		else if (sCategory.equals("Outerwear"))
		{
			nID = CATEGORY_ID_OUTERWEAR;
		}
		else if (sCategory.equals("Pants"))
		{
			nID = CATEGORY_ID_PANTS;
		}
		else if (sCategory.equals("Shirts"))
		{
			nID = CATEGORY_ID_SHIRTS;
		}
		else if (sCategory.equals("Shorts"))
		{
			nID = CATEGORY_ID_SHORTS;
		}
		else if (sCategory.equals("Skirts"))
		{
			nID = CATEGORY_ID_SKIRTS;
		}
		else if (sCategory.equals("Suits"))
		{
			nID = CATEGORY_ID_SUITS;
		}
		else if (sCategory.equals("Sweaters"))
		{
			nID = CATEGORY_ID_SWEATERS;
		}
		else if (sCategory.equals("Swim"))
		{
			nID = CATEGORY_ID_SWIM;
		}
		else if (sCategory.equals("Tops"))
		{
			nID = CATEGORY_ID_TOPS;
		}
		else if (sCategory.equals("Vests"))
		{
			nID = CATEGORY_ID_VESTS;
		}
		else if (sCategory.equals("Boots"))
		{
			nID = CATEGORY_ID_BOOTS;
		}
		else if (sCategory.equals("Dress Shoes"))
		{
			nID = CATEGORY_ID_DRESS_SHOES;
		}
		else if (sCategory.equals("Flats"))
		{
			nID = CATEGORY_ID_FLATS;
		}
		else if (sCategory.equals("Heels & Wedges"))
		{
			nID = CATEGORY_ID_HEELS_AND_WEDGES;
		}
		else if (sCategory.equals("Sandals"))
		{
			nID = CATEGORY_ID_SANDALS;
		}
		else if (sCategory.equals("Sneakers"))
		{
			nID = CATEGORY_ID_SNEAKERS;
		}
		else if (sCategory.equals("Bags"))
		{
			nID = CATEGORY_ID_BAGS;
		}
		else if (sCategory.equals("Belts"))
		{
			nID = CATEGORY_ID_BELTS;
		}
		else if (sCategory.equals("Cufflinks"))
		{
			nID = CATEGORY_ID_CUFFLINKS;
		}
		else if (sCategory.equals("Eyewear"))
		{
			nID = CATEGORY_ID_EYEWEAR;
		}
		else if (sCategory.equals("Gloves"))
		{
			nID = CATEGORY_ID_GLOVES;
		}
		else if (sCategory.equals("Hair - Accessories"))
		{
			nID = CATEGORY_ID_HAIR_ACCESSORIES;
		}
		else if (sCategory.equals("Hats"))
		{
			nID = CATEGORY_ID_HATS;
		}
		else if (sCategory.equals("Jewelry"))
		{
			nID = CATEGORY_ID_JEWELRY;
		}
		else if (sCategory.equals("Legwear"))
		{
			nID = CATEGORY_ID_LEGWEAR;
		}
		else if (sCategory.equals("Scarves"))
		{
			nID = CATEGORY_ID_SCARVES;
		}
		else if (sCategory.equals("Socks"))
		{
			nID = CATEGORY_ID_SOCKS;
		}
		else if (sCategory.equals("Suspenders"))
		{
			nID = CATEGORY_ID_SUSPENDERS;
		}
		else if (sCategory.equals("Ties"))
		{
			nID = CATEGORY_ID_TIES;
		}
		else if (sCategory.equals("Umbrellas"))
		{
			nID = CATEGORY_ID_UMBRELLAS;
		}
		else if (sCategory.equals("Wallets"))
		{
			nID = CATEGORY_ID_WALLETS;
		}
		else if (sCategory.equals("Watches"))
		{
			nID = CATEGORY_ID_WATCHES;
		}
		else if (sCategory.equals("Fragrance"))
		{
			nID = CATEGORY_ID_FRAGRANCE;
		}
		else if (sCategory.equals("Hair - Beauty"))
		{
			nID = CATEGORY_ID_HAIR_BEAUTY;
		}
		else if (sCategory.equals("Make-up"))
		{
			nID = CATEGORY_ID_MAKE_UP;
		}
		else if (sCategory.equals("Skincare"))
		{
			nID = CATEGORY_ID_SKINCARE;
		}
		else if (sCategory.equals("Art"))
		{
			nID = CATEGORY_ID_ART;
		}
		else if (sCategory.equals("Home"))
		{
			nID = CATEGORY_ID_HOME;
		}
		else if (sCategory.equals("Lifestyle"))
		{
			nID = CATEGORY_ID_LIFESTYLE;
		}
		else if (sCategory.equals("Media"))
		{
			nID = CATEGORY_ID_MEDIA;
		}
		else if (sCategory.equals("Tech"))
		{
			nID = CATEGORY_ID_TECH;
		}

		// Each name in the five list methods below has a branch here, so any of them gives a valid
		// ID.
		return nID;
	}

	/**
	 * The five list methods together hold 47 names, one for each ID constant, and no name appears
	 * in two lists.
	 */
	public static ArrayList<String> getClothingCategories()
	{
		// A new list is built on each call, so callers may sort or change it without affecting
		// later calls.
		ArrayList<String> zCategories = new ArrayList<String>();
		zCategories.add("Blazers");
		zCategories.add("Cardigans");
		zCategories.add("Dresses");
		zCategories.add("Intimates");
		zCategories.add("Jeans");
		zCategories.add("One-Pieces");
		zCategories.add("Outerwear");
		zCategories.add("Pants");
		zCategories.add("Shirts");
		zCategories.add("Shorts");
		zCategories.add("Skirts");
		zCategories.add("Suits");
		zCategories.add("Sweaters");
		zCategories.add("Swim");
		zCategories.add("Tops");
		zCategories.add("Vests");

		return zCategories;
	}

	/**
	 * Six names, each matching a getCategoryID branch and a getCategory case.
	 */
	public static ArrayList<String> getShoeCategories()
	{
		ArrayList<String> zCategories = new ArrayList<String>();
		zCategories.add("Boots");
		zCategories.add("Dress Shoes");
		zCategories.add("Flats");
		zCategories.add("Heels & Wedges");
		zCategories.add("Sandals");
		zCategories.add("Sneakers");

		return zCategories;
	}

	/**
	 * Sixteen names; the order here is display order, not ID order.
	 */
	public static ArrayList<String> getAccessoryCategories()
	{
		ArrayList<String> zCategories = new ArrayList<String>();
		zCategories.add("Bags");
		zCategories.add("Belts");
		zCategories.add("Cufflinks");
		zCategories.add("Eyewear");
		zCategories.add("Gloves");
		zCategories.add("Hair - Accessories");
		zCategories.add("Hats");
		zCategories.add("Jewelry");
		zCategories.add("Legwear");
		zCategories.add("Scarves");
		zCategories.add("Socks");
		zCategories.add("Suspenders");
		zCategories.add("Ties");
		zCategories.add("Umbrellas");
		zCategories.add("Wallets");
		zCategories.add("Watches");

		return zCategories;
	}

	/**
	 * Four names; "Hair - Beauty" is kept apart from "Hair - Accessories" in the accessory list.
	 */
	public static ArrayList<String> getBeautyCategories()
	{
		ArrayList<String> zCategories = new ArrayList<String>();
		zCategories.add("Fragrance");
		zCategories.add("Hair - Beauty");
		zCategories.add("Make-up");
		zCategories.add("Skincare");

		return zCategories;
	}

	/**
	 * Five names, mapping to IDs 65, 71, 73, 69 and 67 in that order.
	 */
	public static ArrayList<String> getLifeCategories()
	{
		ArrayList<String> zCategories = new ArrayList<String>();
		zCategories.add("Art");
		zCategories.add("Home");
		zCategories.add("Lifestyle");
		zCategories.add("Media");
		zCategories.add("Tech");

		return zCategories;
	}
}

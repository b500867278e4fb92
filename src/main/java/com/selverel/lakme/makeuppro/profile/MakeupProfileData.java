package com.selverel.lakme.makeuppro.profile;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.AppContext;

public class MakeupProfileData 
{
	/**
	 * These codes are static but not final, so they are not compile-time constants and cannot be
	 * switch case labels; the lookups below compare them with if/else and ternary chains instead.
	 * Reassigning one changes every lookup that compares against it. Skin tone values 0 to 3 also
	 * serve as indexes into getSkinToneTips, getEyelinerTip and getComplexionTip.
	 */
	public static int SKIN_TONE_FAIR = 0;
	public static int SKIN_TONE_MEDIUM = 1;
	public static int SKIN_TONE_OLIVE = 2;
	public static int SKIN_TONE_DARK = 3;
	
	/**
	 * These are declared out of numeric order. By value they run DRY 0, OILY 1, NORMAL 2,
	 * COMBINATION 3, and that is the order getSkinTypes and getSkinTypeTips use.
	 */
	public static int SKIN_TYPE_OILY = 1;
	public static int SKIN_TYPE_DRY = 0;
	public static int SKIN_TYPE_COMBINATION = 3;
	public static int SKIN_TYPE_NORMAL = 2;
	
	/**
	 * Values 0 to 5 match positions in getEyeShapes and getEyeShapeTips.
	 */
	public static int EYE_SHAPE_ROUND = 0;
	public static int EYE_SHAPE_ALMOND = 1;
	public static int EYE_SHAPE_UP_TURNED = 2;
	public static int EYE_SHAPE_DOWNTURNED = 3;
	public static int EYE_SHAPE_MONOLID = 4;
	public static int EYE_SHAPE_HOODED = 5;
	
	/**
	 * Values 0 to 6 match positions in getLipShapes and getLipShapeTips.
	 */
	public static int LIP_SHAPE_THIN_UPPER = 0;
	public static int LIP_SHAPE_THIN_LOWER = 1;
	public static int LIP_SHAPE_THIN = 2;
	public static int LIP_SHAPE_BUTTON = 3;
	public static int LIP_SHAPE_DOWNTURNED = 4;
	public static int LIP_SHAPE_LARGE_FULL = 5;
	public static int LIP_SHAPE_BOW = 6;
	
	/**
	 * Returns a new array on each call, so a caller may reorder or change it without affecting any
	 * other caller.
	 */
	public static int[] getSkinTones()
	{
		return new int[] { SKIN_TONE_FAIR, SKIN_TONE_MEDIUM, SKIN_TONE_OLIVE, SKIN_TONE_DARK  };
	}
	
	/**
	 * Holds the same four codes in the same order as getSkinTones, also as a new array on each
	 * call.
	 */
	public static int[] getSkinToneList()
	{
		return new int[] { SKIN_TONE_FAIR, SKIN_TONE_MEDIUM, SKIN_TONE_OLIVE, SKIN_TONE_DARK };
	}
	
	/**
	 * Listed by value 0, 1, 2, 3, so index i here and index i in getSkinTypeTips refer to the same
	 * skin type.
	 */
	public static int[] getSkinTypes()
	{ 
		return new int[] { MakeupProfileData.SKIN_TYPE_DRY, MakeupProfileData.SKIN_TYPE_OILY, MakeupProfileData.SKIN_TYPE_NORMAL, MakeupProfileData.SKIN_TYPE_COMBINATION };
	}	
	public static int[] getEyeShapes()
	{
		return new int[] {MakeupProfileData.EYE_SHAPE_ROUND, MakeupProfileData.EYE_SHAPE_ALMOND, MakeupProfileData.EYE_SHAPE_UP_TURNED, MakeupProfileData.EYE_SHAPE_DOWNTURNED, MakeupProfileData.EYE_SHAPE_MONOLID, MakeupProfileData.EYE_SHAPE_HOODED};
	}
	public static int[] getLipShapes()
	{
		return new int[] {MakeupProfileData.LIP_SHAPE_THIN_UPPER, MakeupProfileData.LIP_SHAPE_THIN_LOWER, LIP_SHAPE_THIN,  LIP_SHAPE_BUTTON, MakeupProfileData.LIP_SHAPE_DOWNTURNED, MakeupProfileData.LIP_SHAPE_LARGE_FULL, MakeupProfileData.LIP_SHAPE_BOW};
		
	}
	
	/**
	 * Entry i is the text for skin tone code i, giving four entries, one for each code from
	 * getSkinTones.
	 */
	public static String[] getSkinToneTips()
	{
		return new String[]{ "Keep to lighter tones for your makeup base. Ensure that your use a darker tone to contour cheekbones, the forehead & the nose to create a healthy sculpted glow." , 
									   "Highlighting, contouring, strobing etc, all were made for this versatile skin colour. Play up the natural sheen of your skin with glossy & creamy textures." , 
									   "To add to the exotic allure of this shade, sculpt your skin for a chiselled look. Accentuate your sheen and ensure evenness in your base when using foundation or mousse.", 
									   "Selection of the perfect shade of foundation & mousse is the biggest challenge, but once chosen, ensure an even coverage and stay away from overtly matte foundations." };			
	}
	
	/**
	 * The order dry, oily, normal, combination follows the code values 0 to 3, not the order in
	 * which the constants are declared.
	 */
	public static String[] getSkinTypeTips()
	{
		return new String[]{ "Dry skin needs constant hydration & protection from the sun's harmful UV rays. A good moisturiser with a suitably high SPF is a must for your skin. Veluna CC Cream is a multi-purpose skin stylist that moisturises & protects your skin, leaving it even, bright & refreshed.",
				"Oily skin needs ample hydration too. In order to amp up the hydration without leaving the heavy oily residue, swap oil based moisturisers for water-based moisturisers. Veluna Absolute Skin Gloss range is the perfect answer as it hydrates & refreshes your skin without making it feel heavy.",
				"Normal skin is the easiest to neglect. A good moisturiser & a sunscreen are the most oft missed out skin regimes for this skin type. Veluna 9 to 5 Super Sunscreen contains SPF 50 which is what you need for optimal protection against UVA & UVB rays & even coverage for the face, too.",
				"Regular care is a must for this kind of skin. Cleanse, moisturise & protect regularly to ensure your skin is in top shape. Veluna Youth Infinity Range range not only helps retain the elasticity that the skin loses over time, but also keeps it bright & glowing." };
		
	}
	/**
	 * Six entries, indexed by eye shape codes 0 to 5 in the same order as getEyeShapes.
	 */
	public static String[] getEyeShapeTips()
	{
		return new String[]
				{  "The best way to highlight the eyes is to make the pupils look larger & the shape more elongated at the corners. Use liners & shadow in tandem to create this effect & bring it closer to an illusion of the almond shape.",
						"The perfect symmetry of your eyes make it truly versatile. Aim to create depth & intensity with your liner and shadow choices. Always concentrate on highlighting the outer & upper corners of the eye.",
						"This shape has the gift of a lot of visible lid area. This makes it the perfect shape for smokey eyes but not overtly dramatic winged liner looks. The trick is to highlight the upward lift by filling the lower waterline to create symmetry.",
						"With the downward dip, all liner looks suit this shape, particularly cateye & dramatic winged liner styles. The aim should be to build the outer corner upwards to create a symmetry.",
						"With ample lid area, this shape has the unique ability to become a canvass for edgy, experimental eyeshadow looks. Creating depth & definition are the biggest challenges & precision liners are the best way to go.",
						"With the lid area getting obscured, the aim here is to play up the visible lid area with colours, shading and contouring. This shape is perfect for creating highlights & contiurs with eyeshadows." };
		
	}
	
	/**
	 * Seven entries, indexed by lip shape codes 0 to 6. Reading an index past the seventh entry
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String[] getLipShapeTips()
	{
		return new String[]{ "Accentuate your upper lip  by extending it with a liner to create a visual balance or plumpness. Creamy beiges & pinks topped by a coat of darker gloss are a great pick for your pucker.",
				"Accentuate your lower lip  by extending it with a liner to create a visual balance or plumpness. Creamy beiges & pinks topped by a coat of darker gloss are a great pick for your pucker.",
				"Increase the size of both your lower and upper lip in a gentle curving line with a liner to accentuate the shape. Rich pinks & subtle beiges in creamy textures  are the perfect pick for your pucker.",
				"To make your pout fuller and wider, extend the corners carefully with a liner and fill in with a rich colour. Go playful with rich matte palettes to make the pout fuller.",
				"To add an illusion on horizontality, build up the upper lip at the corners of the mouth. Sheer, glossy neutral palettes are the best choice for you.",
				"Line inside your lips before you use lipstick. Glossy or matte, you're lucky it all suits you but ensure that the richer, darket tones stick to the night.",
				"Etch your cupid's bow with a liner to perfect the shape. Make the lips look fuller with a touch of highlighter on the bow. Go matte, glossy or crème, but keep the darker, richer tones for the night."};	
	}
	
	/**
	 * Maps a tone code to an opaque ARGB colour through nested ternaries. For example, OLIVE (2)
	 * gives argb(255, 228, 171, 102). Any code that matches none of them, such as -1 or 7, falls
	 * back to the fair colour instead of failing.
	 */
	public static int getSkinToneColor(int skinTone)
	{
		return (skinTone == SKIN_TONE_FAIR   		? Color.argb(255, 242,204,159) :
		        (skinTone == SKIN_TONE_MEDIUM 		? Color.argb(255, 235,186,127) :
		        (skinTone == SKIN_TONE_OLIVE 		? Color.argb(255, 228,171,102) :
		        (skinTone == SKIN_TONE_DARK 		? Color.argb(255, 208,151,80) : Color.argb(255, 242,204,159)))));
	}
	
	public static BitmapDrawable getSkinTypeImage(int skinType)
	{
		// This default path is used when skinType matches none of the four codes, and it points at
		// an eye image rather than a skin type image.
		String imageUrl = "asset://gui/profile/profile-phone-almond-eyes.png";
		
		if (skinType == SKIN_TYPE_DRY)
		{
			imageUrl = "asset://gui/profile/profile_content_dry.png";
		}
		else if (skinType == SKIN_TYPE_OILY)
		{
			imageUrl = "asset://gui/profile/profile_content_oily.png";
		}
		else if (skinType== SKIN_TYPE_NORMAL)
		{
			imageUrl = "asset://gui/profile/profile_content_normal.png";
		}
		else if (skinType == SKIN_TYPE_COMBINATION)
		{
			imageUrl = "asset://gui/profile/profile_content_combination.png";
		}
		// A new drawable is built on each call and nothing is cached here. The bitmap is wrapped
		// with the resources of the context returned by AppContext.
		return new BitmapDrawable(AppContext.getContext().getResources(), BitmapLoader.loadBitmap(imageUrl)); 
	}
	
	public static BitmapDrawable getEyeShapeImage(int eyeShape, boolean isTab)
	{
		// The tab and phone folders are given the same file names, so isTab only picks the folder.
		// An eyeShape that matches no code keeps almond_eyes.png.
		String prefix = "shapes_tab/";
		String imageUrl = "almond_eyes.png";

		if (!isTab) prefix = "shapes_phone/";
				
		if (eyeShape == MakeupProfileData.EYE_SHAPE_ROUND)
		{
			imageUrl = "round_eyes.png";
		}
		else if (eyeShape == EYE_SHAPE_ALMOND)
		{
			imageUrl = "almond_eyes.png";
		}
		else if (eyeShape == EYE_SHAPE_UP_TURNED)
		{
			imageUrl = "up_turned_eyes.png";
		}
		else if (eyeShape == EYE_SHAPE_DOWNTURNED)
		{
			imageUrl = "downturned_eyes.png";
		}
		else if (eyeShape == EYE_SHAPE_MONOLID)
		{
			imageUrl = "monolid_eyes.png";
		}
		else if (eyeShape == EYE_SHAPE_HOODED)
		{
			imageUrl = "hooded_eyes.png";
		}
		return new BitmapDrawable(AppContext.getContext().getResources(), BitmapLoader.loadBitmap("asset://gui/profile/" + prefix + imageUrl)); 
	}
	
	public static BitmapDrawable getLipShapeImage(int lipShape, boolean isTab)
	{
		String prefix = "shapes_tab/";
		// This is the default for a lipShape that matches no code, and it is also the file that
		// LIP_SHAPE_THIN selects.
		String imageUrl = "thin_lips.png";

		if (!isTab) prefix = "shapes_phone/";

		if (lipShape == LIP_SHAPE_THIN_UPPER)
		{
			imageUrl = "thin_upper_lips.png";
		}
		else if (lipShape == LIP_SHAPE_THIN_LOWER)
		{
			imageUrl = "thin_lower_lips.png";
		}
		else if (lipShape == LIP_SHAPE_THIN)
		{
			imageUrl = "thin_lips.png";
		}
		else if (lipShape == LIP_SHAPE_BUTTON)
		{
			imageUrl = "button_shaped_lips.png";
		}
		else if (lipShape == LIP_SHAPE_DOWNTURNED)
		{
			imageUrl = "downturned_lips.png";
		}
		else if (lipShape == LIP_SHAPE_LARGE_FULL)
		{
			imageUrl = "large_full_lips.png";
		}
		else if (lipShape == LIP_SHAPE_BOW)
		{
			imageUrl = "bow_shaped_lips.png";
		}
		return new BitmapDrawable(AppContext.getContext().getResources(), BitmapLoader.loadBitmap("asset://gui/profile/" + prefix + imageUrl)); 
	}
	
	public static String getEyelinerTip(int skinTone)
	{
		// The array is built again on each call, and position i holds the tip for skin tone code
		// i.
		String[] tips = {"Moderation is the best principle if you need to stay safe. Go with mild winged liners and play up shades rather than shapes. Go easy on the eyeshadow & just use it to offset the liners & not always for drama.",
									      "With this skin tone eyeliner styles should get experimental in shape but not in area and volume. Eyeshadow palettes shouls also get edgy to play the drama up.",
										  "To play this skintone out to be as exotic as it can get, play with area as well as shape of liners. Use metallics on liners to add extra dimension. With eyeshadows, either pick drama or definition and go easy of the liner stands out.",
										  "Glossy & metallic liners in pop shades are a great route to take to highlight the magic of dusky complexion. Similarly drama is the key to eyeshadows, where metallic is the way to go."};
		
		// The code is used directly as the index, with no fallback of the kind getSkinToneColor
		// has, so a value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return tips[skinTone];                                    
	}
	
	public static String getComplexionTip(int skinTone)
	{
		String[] tips = { "It's easy to look dramatic with this complexion. While the rules of colors have changed today, softer palettes are safer for the day while richer tones work for the night.",
								       "Experimental and edgy is the way to go with this complexion. Get pop & playful with the lips but don't get too dramatic.",
									   "To dial up the exotic, it's important to display woody, rich palettes in the day & go all out dramaticat night.",
									   "To highlight the beauty of duskiness, dialling the edgy is the first way to go with day looks shifting between dark woody hues while the drama amped up with more sensual palettes works for the night."};
		
		// Uses the same direct indexing as getEyelinerTip, so only codes 0 to 3 are valid.
		return tips[skinTone];
	}
	
	public static BitmapDrawable getEyelinerImage(int skinTone)
	{
		// Starts from the fair image, so a skinTone that matches no code gets the fair eyeliner
		// shade. The FAIR branch assigns the same path again.
		String prefix = "asset://gui/profile/skin_tone/eyeliner_shade_fair.jpg";

		if (skinTone == SKIN_TONE_FAIR)
		{
			prefix = "asset://gui/profile/skin_tone/eyeliner_shade_fair.jpg";
		}
		else if (skinTone == SKIN_TONE_MEDIUM)
		{
			prefix = "asset://gui/profile/skin_tone/eyeliner_shade_medium.jpg";
		}
		else if (skinTone == SKIN_TONE_OLIVE)
		{
			prefix = "asset://gui/profile/skin_tone/eyeliner_shade_olive.jpg";
		}
		else if (skinTone == SKIN_TONE_DARK)
		{
			prefix = "asset://gui/profile/skin_tone/eyeliner_shade_dark.jpg";
		}
		return new BitmapDrawable(AppContext.getContext().getResources(), BitmapLoader.loadBitmap(prefix));
	}
	
	public static BitmapDrawable getEyeshadowImage(int skinTone)
	{
		
		// Follows the same pattern as getEyelinerImage: the fair image is the default for a code
		// that matches nothing.
		String prefix = "asset://gui/profile/skin_tone/eyeshadow_shade_fair.jpg";

		if (skinTone == SKIN_TONE_FAIR)
		{
			prefix = "asset://gui/profile/skin_tone/eyeshadow_shade_fair.jpg";
		}
		else if (skinTone == SKIN_TONE_MEDIUM)
		{
			prefix = "asset://gui/profile/skin_tone/eyeshadow_shade_medium.jpg";
		}
		else if (skinTone == SKIN_TONE_OLIVE)
		{
			prefix = "asset://gui/profile/skin_tone/eyeshadow_shade_olive.jpg";
		}
		else if (skinTone == SKIN_TONE_DARK)
		{
			prefix = "asset://gui/profile/skin_tone/eyeshadow_shade_dark.jpg";
		}
		return new BitmapDrawable(AppContext.getContext().getResources(), BitmapLoader.loadBitmap(prefix));
	}
	
	public static BitmapDrawable getDayLipImage(int skinTone)
	{
		// Picks the day lip shade for each tone, with the fair image as the default.
		String prefix = "asset://gui/profile/skin_tone/day_lip_shade_fair.jpg";

		if (skinTone == SKIN_TONE_FAIR)
		{
			prefix = "asset://gui/profile/skin_tone/day_lip_shade_fair.jpg";
		}
		else if (skinTone == SKIN_TONE_MEDIUM)
		{
			prefix = "asset://gui/profile/skin_tone/day_lip_shade_medium.jpg";
		}
		else if (skinTone == SKIN_TONE_OLIVE)
		{
			prefix = "asset://gui/profile/skin_tone/day_lip_shade_olive.jpg";
		}
		else if (skinTone == SKIN_TONE_DARK)
		{
			prefix = "asset://gui/profile/skin_tone/day_lip_shade_dark.jpg";
		}
		return new BitmapDrawable(AppContext.getContext().getResources(), BitmapLoader.loadBitmap(prefix));
	}
	
	public static BitmapDrawable getNightLipImage(int skinTone)
	{
		// Night counterpart of getDayLipImage; each path differs from the day one only in the
		// night_ prefix of the file name.
		String prefix = "asset://gui/profile/skin_tone/night_lip_shade_fair.jpg";

		if (skinTone == SKIN_TONE_FAIR)
		{
			prefix = "asset://gui/profile/skin_tone/night_lip_shade_fair.jpg";
		}
		else if (skinTone == SKIN_TONE_MEDIUM)
		{
			prefix = "asset://gui/profile/skin_tone/night_lip_shade_medium.jpg";
		}
		else if (skinTone == SKIN_TONE_OLIVE)
		{
			prefix = "asset://gui/profile/skin_tone/night_lip_shade_olive.jpg";
		}
		else if (skinTone == SKIN_TONE_DARK)
		{
			prefix = "asset://gui/profile/skin_tone/night_lip_shade_dark.jpg";
		}
		return new BitmapDrawable(AppContext.getContext().getResources(), BitmapLoader.loadBitmap(prefix));
	}
	
	
}

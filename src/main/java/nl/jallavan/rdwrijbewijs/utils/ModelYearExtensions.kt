/*
 * Maps each ModelYear to its drawable and string resources, and decides which security features
 * are shown on each card side. When expressions without an else fail to compile when a ModelYear
 * is added, while those with an else return false or throw for the new year. OVI and relief depend
 * only on the side, so they hold for every year. The getters that throw are valid exactly where
 * the matching check is true, e.g. getImagePerfResourceId after hasImagePerf(Side.FRONT), and
 * getUVImageResourceId(Side.FRONT) after hasUVFront.
 */
package nl.jallavan.rdwrijbewijs.utils

import nl.jallavan.rdwrijbewijs.R
import nl.jallavan.rdwrijbewijs.models.ModelYear
import nl.jallavan.rdwrijbewijs.models.Side

/*
 * Gets the front image resource id for a certain model year
 */
val ModelYear.frontImageResourceId
    get() = when (this) {
                // Each single id equals the first entry of the matching frontImageResources or
                // backImageResources array.
                ModelYear.MODEL2006 -> R.drawable.v_2006_front_1
                ModelYear.MODEL2013 -> R.drawable.v_2013_front_1
                ModelYear.MODEL2014 -> R.drawable.v_2014_front_1
            }

/*
 * Gets the back image resource id for a certain model year
 */
val ModelYear.backImageResourceId
    get() = when (this) {
                ModelYear.MODEL2006 -> R.drawable.v_2006_back_1
                ModelYear.MODEL2013 -> R.drawable.v_2013_back_1
                ModelYear.MODEL2014 -> R.drawable.v_2014_back_1
            }

/*
 * Gets the front image resource ids for a certain model year
 */
val ModelYear.frontImageResources
    get() = when (this) {
        // Array lengths differ by year: 5 front images for 2006 and 2013 but 4 for 2014, so index
        // 4 is out of bounds for 2014.
        ModelYear.MODEL2006 -> arrayOf(
                R.drawable.v_2006_front_1,
                R.drawable.v_2006_front_2,
                R.drawable.v_2006_front_3,
                R.drawable.v_2006_front_4,
                R.drawable.v_2006_front_5
        )
        ModelYear.MODEL2013 -> arrayOf(
                R.drawable.v_2013_front_1,
                R.drawable.v_2013_front_2,
                R.drawable.v_2013_front_3,
                R.drawable.v_2013_front_4,
                R.drawable.v_2013_front_5
        )
        ModelYear.MODEL2014 -> arrayOf(
                R.drawable.v_2014_front_1,
                R.drawable.v_2014_front_2,
                R.drawable.v_2014_front_3,
                R.drawable.v_2014_front_4
        )
    }

/*
 * Gets the back image resource ids for a certain model year
 */
val ModelYear.backImageResources
    get() = when (this) {
        // Every year has exactly two back images.
        ModelYear.MODEL2006 -> arrayOf(
                R.drawable.v_2006_back_1,
                R.drawable.v_2006_back_2
        )
        ModelYear.MODEL2013 -> arrayOf(
                R.drawable.v_2013_back_1,
                R.drawable.v_2013_back_2
        )
        ModelYear.MODEL2014 -> arrayOf(
                R.drawable.v_2014_back_1,
                R.drawable.v_2014_back_2
        )
    }

/*
 * Has imageperf
 */
fun ModelYear.hasImagePerf(side: Side) =
        side == Side.FRONT && when (this) {
            // Reached only for Side.FRONT because && short-circuits; years not listed fall into
            // else and give false.
            ModelYear.MODEL2006 -> true
            ModelYear.MODEL2013 -> true
            else -> false
        }

/*
 * Has kinegram
 */
fun ModelYear.hasKinegram(side: Side) =
        side == Side.FRONT && when (this) {
            ModelYear.MODEL2006 -> true
            ModelYear.MODEL2013 -> true
            else -> false
        }

/*
 * Has hologram
 */
fun ModelYear.hasHologram(side: Side) =
        side == Side.FRONT && when (this) {
            // Only 2014 has a hologram, and only on the front.
            ModelYear.MODEL2014 -> true
            else -> false
        }

/*
 * Has mli
 */
fun ModelYear.hasMLI(side: Side) =
        side == Side.FRONT && when (this) {
            ModelYear.MODEL2014 -> true
            else -> false
        }

/*
 * Has ovi
 */
fun ModelYear.hasOVI(side: Side) =
        side == Side.BACK

/*
 * Has relief
 */
fun ModelYear.hasRelief(side: Side) =
        side == Side.FRONT

/*
 * Has front uv
 */
fun ModelYear.hasUVFront(side: Side) =
        side == Side.FRONT && when (this) {
            ModelYear.MODEL2014 -> true
            else -> false
        }

/*
 * Has clear window
 */
fun ModelYear.hasClearWindow(side: Side) =
        side == Side.FRONT && when (this) {
            ModelYear.MODEL2014 -> true
            else -> false
        }


/**
 * @return Resource id of the imageperf for a certain model year
 */
fun ModelYear.getImagePerfResourceId(): Int {
    // Only 2006 and 2013 are covered; 2014 throws, and hasImagePerf is false for 2014 on either
    // side.
    return when (this) {
        ModelYear.MODEL2006 -> R.drawable.v_2006_front_imageperf
        ModelYear.MODEL2013 -> R.drawable.v_2013_imageperf
        else -> throw IllegalStateException("This model year doesn't have a imagePerf")
    }
}

/**
 * @return Resource id of the description for relief for a certain model year
 */
fun ModelYear.reliefDescription(): Int {
    return when (this) {
        // Returns string resource ids, not drawables, and covers every year.
        ModelYear.MODEL2006 -> R.string.relief_info_desc_2006
        ModelYear.MODEL2013 -> R.string.relief_info_desc_2013
        ModelYear.MODEL2014 -> R.string.relief_info_desc_2014
    }
}

/**
 * Only 2014 has a front variant; 2006 and 2013 return their back text whatever visibleSide is.
 */
fun ModelYear.getUVInfoResourceId(visibleSide: Side): Int =
        when (this) {
            ModelYear.MODEL2006 -> R.string.uv_info_back_model_2006
            ModelYear.MODEL2013 -> R.string.uv_info_back_model_2013
            ModelYear.MODEL2014 -> if (visibleSide == Side.BACK) R.string.uv_info_back_model_2014
                                   else R.string.uv_info_front_model_2014
        }

/**
 * The outer when is on side and the inner one on year. Back has an image for every year; front has
 * one only for 2014 and throws for other years.
 */
fun ModelYear.getUVImageResourceId(side: Side): Int =
        when(side) {
            Side.BACK -> when (this) {
                ModelYear.MODEL2006 -> R.drawable.v_2006_back_uv_1
                ModelYear.MODEL2013 -> R.drawable.v_2013_back_uv
                ModelYear.MODEL2014 -> R.drawable.v_2014_back_uv
            }
            Side.FRONT -> when (this) {
                ModelYear.MODEL2014 -> R.drawable.v_2014_front_uv
                else -> throw IllegalStateException("This model year doesn't have a front UV image")
            }
        }

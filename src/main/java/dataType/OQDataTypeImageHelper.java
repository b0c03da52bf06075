/*
 * Holds image helpers: the ImageTransition enum, which maps its numeric values to ordinals and
 * picks a random transition, and static geometry routines that size and place an image rectangle
 * inside a frame. fitRectIntoRect works on zero-origin copies of both rectangles and chooses plain
 * centring, forced scaling or aspect fitting. It hands the scaling cases to
 * fitRectIntoRectWithScaling and then shifts the result by the destination origin.
 * fitRectIntoRectWithScaling and placeRectInRect may return or modify the rectangles passed in, so
 * callers should not assume they get a new object.
 */
package dataType;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import platform.OQApp;
import platform.OQRect;
import platform.OQUtil;
import platform.OQValueToOrdinalMap;

public class OQDataTypeImageHelper
{
    //	ImageTransition enums
    public enum ImageTransition implements OQValueToOrdinalMap {
        /**
         * Values equal ordinals from none through pivotCounterClockwise; random breaks that run
         * with value 99 at ordinal 13.
         */
        none             (0),
        fade             (1),
        zoom             (2),
        slideLeft        (3),
        slideRight       (4),
        slideUp          (5),
        slideDown        (6),
        slideUpLeft      (7),
        slideUpRight     (8),
        slideDownLeft    (9),
        slideDownRight  (10),
        pivotClockwise  (11),
        pivotCounterClockwise(12),
        random       (99);

        /**
         * Built on the first convertValueToOrdinal call and reused after that.
         */
        private static Map<Integer, Integer> valueToOrdinalMapping = null;
        /**
         * randomImageTransition passes this constant's value plus one, 13, to OQUtil.random and
         * uses the result as a list index.
         */
        public static final ImageTransition MAX_TRANSITION = pivotCounterClockwise;
        /**
         * Holds the constants in ordinal order; randomImageTransition indexes this list by
         * position.
         */
        private static final List<ImageTransition> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

        private static void initMapping()
        {
            valueToOrdinalMapping = new HashMap<Integer, Integer>();
            for (ImageTransition at : ImageTransition.values()) {
                valueToOrdinalMapping.put(at.value(), at.ordinal());
            }
        }  //  initMapping

        /**
         * Example: 99 maps to 13 and 5 maps to 5; a value with no constant makes get return null,
         * and unboxing that null to int throws NullPointerException.
         */
        public static synchronized int convertValueToOrdinal(Integer ival)
        {
            if (valueToOrdinalMapping == null) {
                initMapping();
            }
            return valueToOrdinalMapping.get(ival);
        }  //  convertValueToOrdinal

        private int intValue;

        private ImageTransition(int iVal)
        {
            intValue = iVal;
        }  //  private ImageTransition

        @Override
        public int value()
        {
            return intValue;
        }  //  ImageTransition.value

        @Override
        public int valueToOrdinal()
        {
            return convertValueToOrdinal(intValue);
        }  //  ImageTransition.valueToOrdinal

        //	Utility
        public static ImageTransition randomImageTransition()
        {
            //	General-purpose random transition
            return VALUES.get(OQUtil.random(MAX_TRANSITION.value() + 1));
        }  //  randomImageTransition
    }

    //	Utility
    public static Drawable imageWithResourceIdOrUrl(String resourceIdOrUrl)
    {
        // Loading is passed straight to the app's resource manager.
        return OQApp.resourceManager().loadImage(resourceIdOrUrl);
    }  //  imageWithResourceIdOrUrl

    public static OQRect fitRectIntoRect(OQRect original, OQRect destination, boolean stretch)
    {
/*
     The logic here is kind of complex.
        If the original FITS into the destination with no scaling (it is smaller in both dimensions)
     then its just centered in the destination. If it won't FIT (too big in any dimension), THEN
     the scaling factor comes into play -(if stretch) do a pure stretch and stop. (else if)
     Scale it, position at destination origin, then center it.
*/
        Rect oldR;
        Rect newR;
        OQRect workRect;
        //  Make proxy "points" that reflect the sizes, so Rect() can be used to do all the work.
        OQRect oldRect = new OQRect(0f, 0f, original.width, original.height);
        // Both rectangles start at the origin, so the containment test below compares only their
        // sizes.
        OQRect newRect = new OQRect(0f, 0f, destination.width, destination.height);
        // getRect gives an android.graphics.Rect, whose contains(Rect) is true only when this rect
        // is non-empty and the other lies inside it.
        oldR = oldRect.getRect();
        newR = newRect.getRect();

        // Example: a 200x100 image in a 100x100 frame without stretch fails this test and goes to
        // the last branch, which scales it to 100x50 and centres it at (0, 25) before the
        // destination offset is added.
        if (newR.contains(oldR) && !stretch) {  //  FITS
            //  Just center it, no stretch
            float x = (newRect.width  - oldRect.width)  / 2f;
            float y = (newRect.height - oldRect.height) / 2f;
            workRect = new OQRect(x, y, oldRect.width, oldRect.height);
        } else if (stretch) {
            // Scaling 1 forces aspect-preserving scaling even when the original already fits, so
            // stretch can enlarge the image; the result sits at the frame's top-left, e.g. 50x50
            // in 100x200 becomes 100x100 at (0, 0).
            workRect = fitRectIntoRectWithScaling(oldRect, newRect, 1);
        } else {
            // fitRectIntoRectWithScaling puts its result at newRect's origin (0, 0) and drops its
            // own centring, so the centre is worked out again here from the scaled size.
            workRect = fitRectIntoRectWithScaling(oldRect, newRect, 6);
            float x = (newRect.width  - workRect.width)  / 2f;
            float y = (newRect.height - workRect.height) / 2f;
            workRect = new OQRect(x, y, workRect.width, workRect.height);
        }
        //  Finally add the offset to place it relative to the destination rect
        workRect.x += destination.x;
        workRect.y += destination.y;

        return workRect;
    }  //  fitRectIntoRect

    /**
     * fitRectIntoRectWithScaling
     * Return a Rect that fits inside the destination rect, using one of several scaling policies.
     * @param original OQRect - the size and position of the image rect before modification
     * @param destination OQRect - the area inside of which the image must fit
     * @param scaling int - define how the image is scaled (if at all) to fit; 0 is treated as 6
     * @return OQRect - the resulting size and position of the image
     */
    public static OQRect fitRectIntoRectWithScaling(OQRect original, OQRect destination, int scaling)
    {
        OQRect workRect;
        int s = scaling;
        // 0 and any value outside 2 to 5 end in the default branch.
        if (s == 0) {
            s = 6;
        }
        switch (s) {
            case 2:    //  Fit to width using AspectRatio, pos at origin
                // Height follows the aspect ratio: 200x100 fitted to width 50 gives 50 * 100 / 200
                // = 25; a zero original width gives an infinite or NaN float rather than an
                // exception.
                float work = destination.width * original.height / original.width;
                workRect = new OQRect(destination.x, destination.y, destination.width, work);
                break;
            case 3:   //  Fit to height using AspectRatio, pos at origin
                // Width follows the aspect ratio: 200x100 fitted to height 50 gives 200 * 50 / 100
                // = 100.
                work = original.width * destination.height / original.height;
                workRect = new OQRect(destination.x, destination.y, work, destination.height);
                break;
            // Returns the destination object itself, not a copy, so a caller who changes the
            // result also changes destination.
            case 4:
                //  Fill the frame, pos at origin - may make distortion
                workRect = destination;
                break;
            // Modifies original in place: its size is kept and its x and y are overwritten.
            case 5:
                //  Keep the size of the image
                workRect = original;
                //  Position at frame origin
                workRect.x = destination.x;
                workRect.y = destination.y;
                break;
            case 6:   /*           //  Fit in both dimensions, pos at origin
                Original in:
                square   A square aspect is the same as the frame aspect - returned as fill frame
                tall     Too tall, unless the frame is too - needs scaling
                wide     Too wide, unless the frame is too - needs scaling
                */
            default:
                // Scaling 1 skips this size check and always scales, so a small original can grow
                // to fill the frame.
                if (s != 1 && !(original.width > destination.width) && !(original.height > destination.height)) {
                    //  The original fits in both dimensions and scaling is not forced
                    //  Keep the size of the original
                    workRect = new OQRect(0f, 0f, original.width, original.height);
                } else {    //  We have to scale it
                    //  Check the AspectRatio - if smaller then the frame, return scaled to height, else width
                    float oldAspect = original.width / original.height;
                    // Comparing width-to-height ratios finds the limiting side: 100x200 (0.5) in
                    // 300x300 (1.0) is too tall, giving width 300 * 0.5 = 150 and height 300.
                    float newAspect = destination.width / destination.height;
                    if (oldAspect < newAspect) {    //  Too tall
                        //  Need to scale it to fit the HEIGHT
                        work = destination.height * oldAspect;
                        // The centring offsets set here and in the wide case are overwritten by
                        // the destination origin below.
                        workRect = new OQRect((destination.width - work) / 2f, 0f, work, destination.height);
                    } else if (oldAspect > newAspect) { //  Too wide
                        //  Scale it to fit the WIDTH
                        work = destination.width / oldAspect;
                        workRect = new OQRect(0f, (destination.height - work) / 2f, destination.width, work);
                    } else {    //  its a good size
                        // With equal aspect ratios, destination itself is returned, so the x and y
                        // assignments below write to that same object.
                        workRect = destination;
                    }
                }
                //  In all cases, these rects are adjusted to origin AT the destination.
                workRect.x = destination.x;
                workRect.y = destination.y;
                break;
        }
        return workRect;
    }  //  fitRectIntoRectWithScaling

    /**
     * placeRectInRect()
     * place a rect into a frame using alignment rules
     * @param original OQRect the initial rect, which is modified and returned
     * @param destination OQRect the base rect to place the other rect in
     * @param alignment int horizontal alignment: 1 left, 3 right, anything else centered
     * @param position int vertical alignment: 1 above the top, 2 top, 4 bottom, 5 below the bottom, anything else centered
     * @return OQRect the result
     */
    public static OQRect placeRectInRect(OQRect original, OQRect destination, int alignment, int position)
    {
        // Modifies and returns original, not a copy.
        OQRect workRect = original;
        switch (alignment) {
            case 1:
                workRect.x = destination.x;
                break;
            case 3:
                workRect.x = destination.x + destination.width - original.width;
                break;
            default:
                // Centres horizontally: a 40-wide rect in a frame at x 0 with width 100 gets x =
                // 50 - 20 = 30.
                workRect.x = (destination.x + (destination.width / 2f)) - (original.width / 2f);
                break;
        }
        switch (position) {
            case 1:
                // Puts the rect fully above the frame, with its bottom on the frame's top edge.
                workRect.y = destination.y - original.height;
                break;
            case 2:
                workRect.y = destination.y;
                break;
            case 4:
                workRect.y = destination.y + destination.height - original.height;
                break;
            case 5:
                // Puts the rect fully below the frame, with its top on the frame's bottom edge.
                workRect.y = destination.y + destination.height;
                break;
            default:
                workRect.y = (destination.y + (destination.height / 2f)) - (original.height / 2f);
                break;
        }
        return workRect;
    }  //  placeRectInRect
}

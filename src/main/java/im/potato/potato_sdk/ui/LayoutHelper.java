/*
 * Builds FrameLayout, LinearLayout and RelativeLayout parameters from sizes and margins given in
 * dp and converts them to pixels through AppUtils.dpToPx. Sizes go through toPx, which leaves the
 * negative size codes in matchParent (-1) and wrapContent (-2) untouched, while margins are always
 * scaled. Most RelativeLayout builders delegate to relativeParamsFull. Pixel values depend on the
 * density stored by AppUtils.initDensity, so parameters built before that call use a scale of 1.
 */
package im.potato.potato_sdk.ui;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.potato.potato_sdk.utils.AppUtils;

public final class LayoutHelper {
    /**
     * These hold the platform's MATCH_PARENT and WRAP_CONTENT values and are set in the static
     * block.
     */
    private static int matchParent;
    private static int wrapContent;

    /**
     * Negative sizes pass through unchanged, because scaling would ruin a size code: -1 at scale 3
     * would become -3, which is not a size code. Other values go through dpToPx, so 10 dp at scale
     * 2.5 gives 25 px.
     */
    private static int toPx(float px) {
        return (int) ((px < 0) ? px : AppUtils.dpToPx(px));
    }

    /**
     * Width and height are converted from dp, or kept as size codes when negative.
     */
    private static FrameLayout.LayoutParams frameParams(int width, float height) {
        return new FrameLayout.LayoutParams(toPx(width), toPx(height));
    }

    private static FrameLayout.LayoutParams frameParamsWithMargins(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin){
        // Gravity goes to the constructor. The margins are scaled with dpToPx directly, so a
        // negative margin is scaled too instead of being passed through.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(toPx(width), toPx(height), gravity);
        params.setMargins(AppUtils.dpToPx(leftMargin), AppUtils.dpToPx(topMargin), AppUtils.dpToPx(rightMargin), AppUtils.dpToPx(bottomMargin));
        return params;
    }

    /**
     * Always fills the parent in both directions at the top left; the arguments are not used.
     */
    public static FrameLayout.LayoutParams fillFrame(int width, int height, int margins) {
        return new FrameLayout.LayoutParams(toPx(matchParent), toPx(matchParent), Gravity.LEFT | Gravity.TOP);
    }

    private static LinearLayout.LayoutParams linearParams(int width, int height, float weight) {
        // weight is passed unscaled because it is a share of leftover space, not a length.
        return new LinearLayout.LayoutParams(toPx(width), toPx(height), weight);
    }

    private static LinearLayout.LayoutParams linearParamsWithMargins(int width, int height, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(toPx(width), toPx(height));
        params.setMargins(AppUtils.dpToPx(leftMargin), AppUtils.dpToPx(topMargin), AppUtils.dpToPx(rightMargin), AppUtils.dpToPx(bottomMargin));
        return  params;
    }

    private static LinearLayout.LayoutParams linearParamsWithGravity(int width, int height, float weight, int gravity) {
        LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(toPx(width), toPx(height), weight);
        params.gravity = gravity;
        return  params;
    }

    private static LinearLayout.LayoutParams linearParamsMargins(int width, int height, float weight, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toPx(width), toPx(height), weight);
        params.setMargins(AppUtils.dpToPx(leftMargin), AppUtils.dpToPx(topMargin), AppUtils.dpToPx(rightMargin), AppUtils.dpToPx(bottomMargin));
        return  params;
    }

    private static LinearLayout.LayoutParams linearParamsGravityMargins(int width, int height, float weight, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toPx(width), toPx(height), weight);
        params.setMargins(AppUtils.dpToPx(leftMargin), AppUtils.dpToPx(topMargin), AppUtils.dpToPx(rightMargin), AppUtils.dpToPx(bottomMargin));
        params.gravity = gravity;
        return  params;
    }

    public static RelativeLayout.LayoutParams relativeParams(float width, float height, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int alignX, int alignY) {
        // Builds a match-parent width with the given height, top and right margins, a fixed 16 dp
        // left margin, no bottom margin and a BELOW rule anchored on the view id alignY. A
        // negative alignY adds no rule.
        return LayoutHelper.relativeParamsFull(matchParent, height, 16, topMargin, rightMargin, 0, -1, RelativeLayout.BELOW, alignY);
    }

    /**
     * alignX 为不需要锚点的规则，x 为需要锚点 y 的规则；传负数表示不添加该规则
     */
    public static RelativeLayout.LayoutParams relativeParamsFull(float width, float height, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int alignX, int x, int y) {
        // Width and height pass through toPx, so -1 and -2 stay size codes and other values are
        // treated as dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(toPx(width), toPx(height));
        if (alignX >= 0) {
            params.addRule(alignX);
        }
        // An anchored rule needs both a verb and a view id, for example x = RelativeLayout.BELOW
        // with y set to a view id. If either one is negative, the rule is dropped.
        if (x >= 0 && y >= 0) {
            params.addRule(x, y);
        }
        // Each margin is scaled with dpToPx, so 0 stays 0 and 16 dp at scale 2 becomes 32 px.
        params.leftMargin = AppUtils.dpToPx(leftMargin);
        params.topMargin = AppUtils.dpToPx(topMargin);
        params.rightMargin = AppUtils.dpToPx(rightMargin);
        params.bottomMargin = AppUtils.dpToPx(bottomMargin);
        return params;
    }

    public static RelativeLayout.LayoutParams matchWidthParams(int width, int wrap) {
        // Gives a match-parent width, a height taken from wrap through toPx, no margins and no
        // rules.
        return LayoutHelper.relativeParamsFull(matchParent, wrap, 0, 0, 0, 0, -1, -1, -1);
    }

    private static RelativeLayout.LayoutParams relativeParamsRules(int width, int height, int x, int y) {
        return LayoutHelper.relativeParamsFull(width, height, 0, 0, 0, 0, -1, x, y);
    }

    private static RelativeLayout.LayoutParams relativeParamsAlignRules(int width, int height, int x, int y, int z) {
        // Adds the verb-only rule x and the rule y anchored on view z, each one only when it is
        // non-negative.
        return LayoutHelper.relativeParamsFull(width, height, 0, 0, 0, 0, x, y, z);
    }

    private static RelativeLayout.LayoutParams relativeParamsMargins(int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        return LayoutHelper.relativeParamsFull(width, height, leftMargin, topMargin, rightMargin, bottomMargin, -1, -1, -1);
    }

    /**
     * Always wraps content, aligned to the parent's right with a 16 dp margin; the arguments are not
     * used.
     */
    public static RelativeLayout.LayoutParams wrapContentParams(int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int align) {
        return LayoutHelper.relativeParamsFull(wrapContent, wrapContent, 0, 0, 16, 0, RelativeLayout.ALIGN_PARENT_RIGHT, -1, -1);
    }

    private static LinearLayout.LayoutParams sizedLinearParams(int width, int height) {
        return new LinearLayout.LayoutParams(toPx(width), toPx(height));
    }

    private static LinearLayout.LayoutParams sizedLinearParamsMargins(int width, int height, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // The margins are scaled first, then gravity is set as the layout gravity of this child
        // inside its LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toPx(width), toPx(height));
        params.setMargins(AppUtils.dpToPx(leftMargin), AppUtils.dpToPx(topMargin), AppUtils.dpToPx(rightMargin), AppUtils.dpToPx(bottomMargin));
        params.gravity = gravity;
        return  params;
    }

    /**
     * Always wraps content, centred in the parent with no margins; the arguments are not used.
     */
    public static RelativeLayout.LayoutParams centerParams(int width, int height, int margins) {
        return LayoutHelper.relativeParamsFull(wrapContent, wrapContent, 0, 0, 0, 0, RelativeLayout.CENTER_IN_PARENT, -1, -1);
    }

    private static FrameLayout.LayoutParams frameParamsGravity(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(toPx(width), toPx(height), gravity);
    }

    private static LinearLayout.LayoutParams linearParamsGravityOnly(int width, int height, int gravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toPx(width), toPx(height));
        params.gravity = gravity;
        return  params;
    }

    static {
        // These run at class initialization, before any static method can read the fields.
        matchParent = -1;
        wrapContent = -2;
    }
}

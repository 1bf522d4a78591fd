package com.belvaren.tutorial;

import android.graphics.Color;

import androidx.annotation.ColorInt;

/**
 * The type Tip.
 */
public class Tip {
    /**
     * The constant NO_TARGET.
     */
    public static final int NO_TARGET = -1;
    /**
     * Alpha 200 of 255 keeps the overlay about 78% opaque, so the screen behind stays visible.
     */
    private static final int DEFAULT_COLOR = Color.argb(200, 42, 130, 191);

    private int backgroundColor;
    private int marginX;
    private int cornerRadius;
    private int targetId;
    private int offset;
    private int offsetX;
    private int offsetY;
    private int radius;
    private int padding;
    private int margin;
    private TipShape shape;
    private boolean showArrow;
    private boolean skippable;
    private boolean hasMargin;
    private boolean showFullScreen;
    private boolean dismissable;
    private boolean rounded;

    /**
     * Only TipBuilder.build reaches this. Values are copied once, and Tip has no setters, so later
     * builder changes never alter an existing Tip.
     */
    private Tip(TipBuilder builder) {
        targetId = builder.targetId;
        backgroundColor = builder.backgroundColor;
        marginX = builder.marginX;
        offset = builder.offset;
        cornerRadius = builder.cornerRadius;
        showArrow = builder.autoSize;
        skippable = builder.hasMargin;
        dismissable = builder.showArrow;
        hasMargin = builder.skippable;
        rounded = builder.rounded;
        showFullScreen = builder.centered;
        shape = builder.shape;
        offsetX = builder.offsetX;
        offsetY = builder.offsetY;
        radius = builder.radius;
        padding = builder.padding;
        margin = builder.margin;
    }

    /**
     * Gets target id.
     *
     * @return the target id
     */
    public int getTargetId() {
        return targetId;
    }

    /**
     * Is full screen boolean.
     *
     * @return the boolean
     */
    public boolean isFullScreen() {
        return showFullScreen;
    }

    /**
     * Is show arrow boolean.
     *
     * @return the boolean
     */
    public boolean isShowArrow() {
        return showArrow;
    }

    /**
     * Is skippable boolean.
     *
     * @return the boolean
     */
    public boolean isSkippable() {
        return skippable;
    }

    /**
     * Is dismissible boolean.
     *
     * @return the boolean
     */
    public boolean isDismissable() {
        return dismissable;
    }

    /**
     * Gets radius.
     *
     * @return the radius
     */
    public int getRadius() {
        return radius;
    }

    /**
     * Gets margin.
     *
     * @return the margin
     */
    public int getMargin() {
        return margin;
    }

    /**
     * Gets shape.
     *
     * @return the shape
     */
    public TipShape getShape() {
        return shape;
    }

    /**
     * Gets offset x.
     *
     * @return the offset x
     */
    public int getOffsetX() {
        return offsetX;
    }

    /**
     * Gets margin y.
     *
     * @return the margin y
     */
    public int getMarginY() {
        // Returns the value given to setMarginY, or TipOffset.MEDIUM (15) when it was never
        // called.
        return offset;
    }

    /**
     * Gets margin x.
     *
     * @return the margin x
     */
    public int getMarginX() {
        return marginX;
    }

    /**
     * Gets offset y.
     *
     * @return the offset y
     */
    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Gets background color.
     *
     * @return the background color
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Gets padding.
     *
     * @return the padding
     */
    public int getPadding() {
        return padding;
    }

    /**
     * Gets corner radius.
     *
     * @return the corner radius
     */
    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Is rounded boolean.
     *
     * @return the boolean
     */
    public boolean isRounded() {
        return rounded;
    }

    /**
     * Is centered boolean.
     *
     * @return the boolean
     */
    public boolean isCentered() {
        return hasMargin;
    }

    /**
     * The enum Tip offset.
     */
    public enum TipOffset {
        /**
         * No offset tip offset.
         */
        NO_OFFSET(0),
        /**
         * Small tip offset.
         */
        SMALL(5),
        /**
         * Medium tip offset.
         */
        MEDIUM(15),
        /**
         * Large tip offset.
         */
        LARGE(25);
        /**
         * A plain int with no unit attached; NO_OFFSET is 0.
         */
        private final int amount;

        TipOffset(int amount) {
            this.amount = amount;
        }

        /**
         * Gets amount.
         *
         * @return the amount
         */
        public int getAmount() {
            return amount;
        }
    }

    /**
     * The enum Tip shape.
     */
    public enum TipShape {
        /**
         * Circle tip shape.
         */
        CIRCLE,
        /**
         * Rectangle tip shape.
         */
        RECTANGLE,
        /**
         * Rounded tip shape.
         */
        ROUNDED
    }

    /**
     * The type Tip builder.
     */
    public static class TipBuilder {
        /**
         * NO_TARGET is -1, the same value as View.NO_ID, so it cannot clash with a generated
         * resource id.
         */
        int targetId = NO_TARGET;
        int backgroundColor = DEFAULT_COLOR;
        int marginX;
        /**
         * Starts at TipOffset.MEDIUM, 15.
         */
        int offset = TipOffset.MEDIUM.getAmount();
        int cornerRadius;
        int offsetX;
        int offsetY;
        int radius;
        int padding;
        int margin;
        /**
         * autoSize starts true and is only ever cleared, by setOffsetX, setOffsetY and setSizes.
         */
        boolean autoSize = true;
        boolean hasMargin = false;
        boolean showArrow = false;
        boolean skippable = false;
        boolean rounded = false;
        boolean centered = false;
        TipShape shape = TipShape.CIRCLE;

        /**
         * Sets target id.
         *
         * @param id the id
         * @return this builder
         */
        public TipBuilder setTargetId(int id) {
            this.targetId = id;
            return this;
        }

        /**
         * Sets background color.
         *
         * @param color the color
         * @return this builder
         */
        public TipBuilder setBackgroundColor(@ColorInt int color) {
            this.backgroundColor = color;
            return this;
        }

        /**
         * Sets offset x.
         *
         * @param offsetX the offset x
         * @return this builder
         */
        public TipBuilder setOffsetX(int offsetX) {
            // Besides storing offsetX, this clears autoSize and turns on hasMargin; calling it
            // with 0 still flips both.
            this.autoSize = false;
            this.hasMargin = true;
            this.offsetX = offsetX;
            return this;
        }

        /**
         * Sets margin y.
         *
         * @param offsetY the margin y
         * @return this builder
         */
        public TipBuilder setMarginY(int offsetY) {
            this.offset = offsetY;
            return this;
        }

        /**
         * Sets margin x.
         *
         * @param marginX the margin x
         * @return this builder
         */
        public TipBuilder setMarginX(int marginX) {
            // Also sets centered, which nothing in the builder clears afterwards.
            this.centered = true;
            this.marginX = marginX;
            return this;
        }

        /**
         * Sets offset y.
         *
         * @param padding the offset y
         * @return this builder
         */
        public TipBuilder setOffsetY(int padding) {
            // Clears autoSize like setOffsetX, but leaves hasMargin unchanged.
            this.autoSize = false;
            this.offsetY = padding;
            return this;
        }

        /**
         * Sets shape.
         *
         * @param shape the shape
         * @return this builder
         */
        public TipBuilder setShape(TipShape shape) {
            this.shape = shape;
            return this;
        }

        /**
         * Sets corner radius.
         *
         * @param cornerRadius the corner radius
         * @return this builder
         */
        public TipBuilder setCornerRadius(int cornerRadius) {
            // Also sets skippable to true.
            this.cornerRadius = cornerRadius;
            this.skippable = true;
            return this;
        }

        /**
         * Sets sizes.
         *
         * @param padding the padding
         * @param radius  the radius
         * @param margin  the margin
         * @return this builder
         */
        public TipBuilder setSizes(int padding, int radius, int margin) {
            // Also clears autoSize and sets showArrow; all three sizes are replaced together.
            this.autoSize = false;
            this.showArrow = true;
            this.padding = padding;
            this.radius = radius;
            this.margin = margin;
            return this;
        }

        /**
         * Sets rounded.
         *
         * @return this builder
         */
        public TipBuilder setRounded() {
            // One-way: nothing in the builder clears rounded.
            this.rounded = true;
            return this;
        }

        /**
         * Build tip.
         *
         * @return the tip
         */
        public Tip build() {
            // Each call makes a new Tip from the current state; the builder is not reset, so it
            // can build several tips.
            return new Tip(this);
        }
    }
}

package br.com.galvidor.shelf.extra.model;

import com.google.common.base.Objects;

/**
 * Position inside an article. The focus index is the page (tile); the pixel offset is unscaled
 * and is read back together with the scale factor it was saved at. A position can instead carry a
 * fraction within the focus page, or a percentage of the whole article, whose pixel offset must
 * be recalculated from the article's layout.
 */
public class ArticleScrollPosition extends CollectionScrollPosition {
    private static final long serialVersionUID = 1L;

    /**
     * USE_PIXELOFFSET restores the saved pixel offset. FORCE_RECALCULATE_PIXELOFFSET recomputes it
     * from the article's layout.
     */
    public enum ScrollPositionOptions {
        USE_PIXELOFFSET,
        FORCE_RECALCULATE_PIXELOFFSET
    }

    private final int _pixelOffset;
    private final float _scaleFactor;
    private final double _fractionOffset;
    private final boolean _isPercentage;
    private final ScrollPositionOptions _options;

    /**
     * A plain pixel position: no fraction and not a percentage, so the saved offset is used as it
     * is.
     */
    public ArticleScrollPosition(int pixelOffset, float scaleFactor) {
        super(0, 0, 0, null, null, null);
        _pixelOffset = pixelOffset;
        _scaleFactor = scaleFactor;
        _fractionOffset = 0d;
        _isPercentage = false;
        _options = ScrollPositionOptions.USE_PIXELOFFSET;
    }

    public int getPixelOffset() {
        return _pixelOffset;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    /**
     * Fraction into the focus page, or a percentage (0 to 100) of the article when isPercentage.
     */
    public double getFractionOffset() {
        return _fractionOffset;
    }

    public boolean isPercentage() {
        return _isPercentage;
    }

    public ScrollPositionOptions getOptions() {
        return _options;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        // The cast relies on super.equals having returned false for any object that is not an
        // ArticleScrollPosition.
        ArticleScrollPosition other = (ArticleScrollPosition) o;
        // Floats and doubles are compared exactly, so positions saved at slightly different scales
        // differ.
        return _pixelOffset == other._pixelOffset
                && _scaleFactor == other._scaleFactor
                && _fractionOffset == other._fractionOffset
                && _isPercentage == other._isPercentage
                && _options == other._options;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal positions get equal hashes.
        return Objects.hashCode(super.hashCode(), _pixelOffset, _scaleFactor, _fractionOffset, _isPercentage, _options);
    }

    @Override
    public String toString() {
        return "[ArticleScrollPosition page=" + getFocusIndex() + " pixelOffset=" + _pixelOffset
                + " scale=" + _scaleFactor + " fraction=" + _fractionOffset
                + (_isPercentage ? "%" : "") + " " + _options + "]";
    }
}

/*
 * Draws a half-transparent debug panel for one item, tinted by its download state and filled with
 * text lines taken from its PeekabooInfo. When content display is on, it instead renders the
 * item's controller view into a bitmap of the maximum preview size and scales that bitmap into its
 * own bounds. setOperation subscribes to an operation's progress signal, and each progress
 * dispatch stores a whole percentage and requests a redraw.
 */
package br.com.galvidor.shelf.extra.placeholder.peekaboo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewController;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.signal.Signal;

public class PeekabooView extends View implements HasOnGestureListener {

    /**
     * Every colour uses alpha 128, so the panel is half transparent. getColor picks GREEN for
     * downloaded or completed, BLUE for initialized or active, YELLOW for paused, RED for failed
     * or cancelled, and DEFAULT otherwise.
     */
    public  static final   int                                  DEFAULT           = Color.argb(128, 0, 0, 0);
    public  static final   int                                  GREEN             = Color.argb(128, 0, 255, 0);
    public  static final   int                                  BLUE              = Color.argb(128, 0, 0, 255);
    public  static final   int                                  RED               = Color.argb(128, 255, 0, 0);
    public  static final   int                                  YELLOW            = Color.argb(128, 255, 255, 0);

    private        String                                       _header           = "";
    private        PeekabooInfo                                 _info;
    private        Operation<OperationProgress>                 _operation;
    private        int                                          _downloadProgress;
    private        Paint                                        _whiteTextPaint;
    /**
     * When this is true, onDraw draws a snapshot of the controller's view instead of the text
     * panel.
     */
    private        boolean                                      bShowContent      = false;
    private        int                                          _width;
    private        int                                          _height;
    private        Rect                                         _previewBitmapRect = new Rect();
    private        Dimension                                    _maxDimension;


    public PeekabooView(Context context) {
        super(context);
        _whiteTextPaint = new Paint();
        _whiteTextPaint.setColor(Color.WHITE);
    }

    public void setMaxSize(Dimension maxDimension) {
        _maxDimension = maxDimension;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without an info object or a controller, only the DEFAULT fill and the header are drawn.
        if (_info != null && _info.viewController != null) {
            if (bShowContent) {
                Bitmap bitmap = loadBitmapFromView(_info.viewController.getView(), _width, _height);
                // Passing a null source rect scales the whole bitmap into the rect set in
                // onMeasure.
                canvas.drawBitmap(bitmap, null, _previewBitmapRect, null);
            } else {
                int _bgcolor = getColor(_info);
                boolean isLegacy = false;
                String storageID = null;
                int index = 0;
                int numTiles = 0;
                Article a;
                // Article controllers get the full panel, while any other controller gets only the
                // header, the download state and the duration.
                if (_info.viewController instanceof ArticleViewController) {
                    ArticleViewController avc = (ArticleViewController) _info.viewController;
                    // The controller's content element must be an Article, or this cast throws.
                    a = (Article) avc.getCollectionElement().getContentElement();
                    index = avc.getCollectionElement().getIndex();
                    isLegacy = a.isLegacyFolioFormat();
                    storageID = a.getLocalStorageId();
                    if (a.getTiles() != null)
                        numTiles = a.getTiles().size();
                    canvas.drawColor(_bgcolor);
                    canvas.drawText(_header, 10, 30, _whiteTextPaint);
                    canvas.drawText("isLegacy: " + ((isLegacy) ? "1" : "0"), 10, 60, _whiteTextPaint);
                    // The id is cut to its first 8 characters, so a non-null id needs at least 8
                    // characters.
                    canvas.drawText("storageID: " + ((storageID != null) ? storageID.substring(0, 8) : "N/A"), 10, 90, _whiteTextPaint);
                    canvas.drawText("index: " + Integer.toString(index) + " / " + Integer.toString(_info.currentCollectionSize), 10, 120, _whiteTextPaint);
                    canvas.drawText("numTiles: " + Integer.toString(numTiles), 10, 150, _whiteTextPaint);
                    canvas.drawText("lifecycleState: " + ((_info.state != null) ? _info.state.toString() : "N/A"), 10, 180, _whiteTextPaint);
                    canvas.drawText("accessState: " + a.getAccessState(), 10, 210, _whiteTextPaint);
                    // A green tint prints 100 whatever the tracked progress is, because a
                    // downloaded item may have no operation feeding _downloadProgress.
                    canvas.drawText("DL_Progress: " + Integer.toString((_bgcolor == GREEN) ? 100 : _downloadProgress), 10, 240, _whiteTextPaint);
                    // With no operation attached, the state text comes from the downloaded flag
                    // alone.
                    if (_info.operation == null) {
                        canvas.drawText("DL_State: " + ((_info.downloaded) ? "DOWNLOADED" : "UNKNOWN"), 10, 270, _whiteTextPaint);
                    } else {
                        canvas.drawText("DL_State: " + _info.operation.getState().toString(), 10, 270, _whiteTextPaint);
                    }
                    // The duration line appears only when the tint is green, and a duration of 0
                    // prints as N/A.
                    if (_bgcolor == GREEN) {
                        if (_info.downloadDuration == 0L) {
                            canvas.drawText("DL_Dur: N/A", 10, 300, _whiteTextPaint);
                        } else {
                            canvas.drawText("DL_Dur: " + Long.toString(_info.downloadDuration), 10, 300, _whiteTextPaint);
                        }

                    }
                } else {
                    // Text lines sit at x=10, starting at y=30 and spaced 30 px apart.
                    canvas.drawColor(_bgcolor);
                    canvas.drawText(_header, 10, 30, _whiteTextPaint);
                    if (_info.operation == null) {
                        canvas.drawText("DL_State: " + ((_info.downloaded) ? "DOWNLOADED" : "UNKNOWN"), 10, 60, _whiteTextPaint);
                    } else {
                        canvas.drawText("DL_State: " + _info.operation.getState().toString(), 10, 60, _whiteTextPaint);
                    }
                    if (_bgcolor == GREEN) {
                        if (_info.downloadDuration == 0L) {
                            canvas.drawText("DL_Dur: N/A", 10, 90, _whiteTextPaint);
                        } else {
                            canvas.drawText("DL_Dur: " + Long.toString(_info.downloadDuration), 10, 90, _whiteTextPaint);
                        }

                    }
                }
            }
        } else {
            canvas.drawColor(DEFAULT);
            canvas.drawText(_header, 10, 30, _whiteTextPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call sets the measured dimension, and the raw spec sizes are kept for the
        // preview rect.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        _width = MeasureSpec.getSize(widthMeasureSpec);
        _height = MeasureSpec.getSize(heightMeasureSpec);

        // _previewBitmapRect is created with the view. The preview bitmap
        // is scaled into this rect.
        _previewBitmapRect.set(0, 0, _width, _height);
    }

    /**
     * Renders the given view into a bitmap of the maximum preview size.
     * @param v A {@code View} to be drawn
     * @param width An {@code int} pixel width (not used; the max size is used instead).
     * @param height An {@code int} pixel height (not used; the max size is used instead).
     * @return A {@code Bitmap} of the view.
     */
    private Bitmap loadBitmapFromView(View v, int width, int height) {
        // RGB_565 drops alpha and uses 2 bytes per pixel. A new bitmap is created on every draw
        // that shows content.
        Bitmap b = Bitmap.createBitmap(_maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        // No gesture listener is supplied for this view.
        return null;
    }

    /**
     * Only a different operation triggers work. The handler is removed from the old signal before
     * it is added to the new one, so progress comes only from the current operation. The handler
     * is then called once directly, which resets or refreshes the percentage and redraws. This
     * field is separate from the operation stored in PeekabooInfo.
     */
    public void setOperation(Operation<OperationProgress> operation) {
        if (_operation != operation) {
            if (_operation != null) {
                _operation.getProgressSignal().remove(_progressChangeHandler);
            }

            _operation = operation;

            if (_operation != null) {
                _operation.getProgressSignal().add(_progressChangeHandler);
            }

            _progressChangeHandler.onDispatch(_operation);
        }
    }

    private Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            OperationProgress progress = (operation != null) ? operation.getProgress() : null;

                if (operation == null || progress == null) {
                    _downloadProgress = 0;
                } else {
                    // The percentage is current times 100 divided by max, so 30 of 120 gives 25.
                    _downloadProgress = (int) (progress.getCurrentProgress() * 100 / progress.getMaxProgress());
                }
            // invalidate schedules onDraw so the new progress is shown.
            invalidate();
        }
    };

    private int getColor(PeekabooInfo info) {
        // The downloaded flag wins and gives GREEN whatever the operation state is. Otherwise the
        // operation's state decides the colour, and with no operation the result is DEFAULT. For
        // example, a paused operation that is not downloaded yields YELLOW.
        int color = (info.downloaded) ? GREEN : DEFAULT;
        if (!info.downloaded && info.operation != null) {
            switch (info.operation.getState()) {
                case INITIALIZED:
                case ACTIVE:
                    color = BLUE;
                    break;
                case COMPLETED:
                    color = GREEN;
                    break;
                case PAUSED:
                    color = YELLOW;
                    break;
                case FAILED:
                case CANCELLED:
                    color = RED;
                    break;
                // Any other state keeps the colour chosen before the switch.
                default:
                    break;
            }
        }
        return color;
    }
}

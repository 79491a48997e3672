/*
 * The view is sized by setPage, which fits the page's point size into the parent and starts
 * drawing the whole page into a reused bitmap; onLayout then hands the page number to the four
 * layers once they have a size. updateHq reads the zoom that the parent put on this view's scale
 * and draws just the visible part at that zoom. onDraw stacks a white background, the whole page,
 * the sharp patch, then search and link boxes. The pen, layer visibility and layer order come from
 * MuPDFActivity and MainData statics, read when the view is made or refreshed.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.artifex.component.ClickableLayer;
import com.artifex.component.DicLayer;
import com.artifex.component.DrawLayer;
import com.artifex.component.NoteLayer;

/**
 * One page of the reader: the rendered page, fitted into the reader, with the dictionary, drawing,
 * note and clickable layers stacked over it at the same size. The page is drawn in the background;
 * when the reader has zoomed in, the part on screen is drawn again at full sharpness (the HQ
 * patch). The layers' callbacks go to the MuPDFReaderView that holds this view.
 */
public abstract class PageView extends ViewGroup {
	/**
	 * ARGB with alpha 0x80, so the boxes are half transparent over the text.
	 */
	private static final int HIGHLIGHT_COLOR = 0x802572AC;
	private static final int LINK_COLOR = 0x80AC7225;

	protected final Context mContext;
	protected int mPageNumber;
	private final Point mParentSize;
	// Fitted size in pixels, and pixels per page point
	protected Point mSize;
	protected float mSourceScale;
	/**
	 * Kept across pages; mEntireReady stays false until the draw for the current page has
	 * finished, so an old page's pixels are not shown under a new page.
	 */
	private Bitmap mEntireBm;
	private boolean mEntireReady;
	private CancellableAsyncTask<Void, Void> mDrawEntire;
	private Bitmap mPatchBm;
	/**
	 * Area in zoomed pixels and the zoom it was drawn at; onDraw divides the area by the scale to
	 * place the patch.
	 */
	private Rect mPatchArea;
	private float mPatchScale;
	private CancellableAsyncTask<Void, Void> mDrawPatch;
	private RectF[] mSearchBoxes;
	private RectF[] mLinks;
	private boolean mHighlightLinks;
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mBoxPaint = new Paint();
	private final DicLayer mDiclayer;
	private final DrawLayer mDrawLayer;
	private final NoteLayer mNote;
	private final ClickableLayer mClickable;
	/**
	 * -1 means the layers have not yet been told the current page; setPage resets it so the next
	 * layout tells them.
	 */
	private int mLayersPage = -1;

	public PageView(Context c, Point parentSize) {
		super(c);
		mContext = c;
		mParentSize = parentSize;
		// A ViewGroup skips onDraw by default; without this the page bitmap is never painted.
		setWillNotDraw(false);
		mDiclayer = new DicLayer(c);
		mDrawLayer = new DrawLayer(c);
		mNote = new NoteLayer(c);
		mClickable = new ClickableLayer(c);
		// Adding order gives the first stacking; refreshIndexLayer reorders them afterwards.
		addView(mDiclayer);
		addView(mDrawLayer);
		addView(mNote);
		addView(mClickable);
		// The pen chosen before this page view was made draws here too.
		mDrawLayer.setDrawColor(MuPDFActivity.getForcusColorPen());
		mDrawLayer.setDrawSizeLevel(MuPDFActivity.getForcusPensizeId());
		mDrawLayer.setEasySizeLevel(MuPDFActivity.getForcusEasySizeId());
		mDrawLayer.setDrawIndex(MainData.getIndexDrawing());
		mDrawLayer.setOnBitmapChange(new DrawLayer.OnBitmapChange() {
			@Override
			public void onBitmapChange(boolean checkUndo, boolean checkRedo, int id) {
				// Only the shown page's drawing sets the undo and redo items.
				if (reader() != null && reader().getDisplayedView() == PageView.this)
					reader().onHistoryChange(checkUndo, checkRedo);
			}

			@Override
			public void onShapeComplate() {
				if (reader() != null)
					reader().onShapeComplate();
			}
		});
		mClickable.setOnMoveToPage(new ClickableLayer.OnMoveToPage() {
			@Override
			public void onMoveToPage(int pageNumber) {
				if (reader() != null) {
					// The current page is saved before the jump, as a swipe does before it leaves
					// a page.
					reader().saveBitmap();
					reader().setDisplayedViewIndex(pageNumber);
				}
			}

			@Override
			public void translateWord(MotionEvent event) {
				if (reader() != null)
					reader().translateWord(event.getX(), event.getY(), getWidth(), getHeight(), event.getRawY());
			}

			@Override
			public void validateAllPage() {
				if (reader() != null)
					reader().validateAllPage();
			}
		});
		mClickable.setHandleHideSysMenuBar(new ClickableLayer.onHandleHideSysMenuBar() {
			@Override
			public void hideMenuBar() {
				if (reader() != null)
					reader().hideSysMenuBarReader();
			}
		});
		mNote.setHandleViewNote(new NoteLayer.onHandleViewNote() {
			@Override
			public void onHandleDismissDialog() {
				if (reader() != null)
					reader().hiddenShade();
			}

			@Override
			public void onHandleShowDialog() {
				if (reader() != null)
					reader().visibleShade();
			}
		});
		setVisibleDrawNoteLayer(MainData.isShowdrawlayer() ? View.VISIBLE : View.INVISIBLE);
		setVisibleClickableLayer(MainData.isShowClick() ? View.VISIBLE : View.INVISIBLE);
		refreshIndexLayer();
	}

	/**
	 * Null while the view is detached, for instance while it waits in the reader's cache, so each
	 * callback checks it first.
	 */
	private MuPDFReaderView reader() {
		ViewParent parent = getParent();
		return parent instanceof MuPDFReaderView ? (MuPDFReaderView) parent : null;
	}

	protected abstract CancellableTaskDefinition<Void, Void> getDrawPageTask(Bitmap bm, int sizeX, int sizeY,
			int patchX, int patchY, int patchWidth, int patchHeight);

	protected abstract RectF[] getLinks();

	/**
	 * Shows page (0-based) of the given size in points, fitted into the reader.
	 */
	public void setPage(int page, PointF size) {
		// Cancels draws still running for the previous page so they do not finish into this page's
		// state.
		releaseResources();
		mPageNumber = page;
		mLayersPage = -1;
		// The smaller ratio fits both sides: a 612x792-point page in a 1080x1920 parent gives
		// min(1.7647, 2.4242) = 1.7647, so mSize is 1080x1397.
		mSourceScale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
		mSize = new Point((int) (size.x * mSourceScale), (int) (size.y * mSourceScale));
		requestLayout();
		drawEntire();
	}

	private void drawEntire() {
		// A page too small to fit, or setPage not yet called, would make createBitmap fail on a
		// zero size.
		if (mSize == null || mSize.x <= 0 || mSize.y <= 0)
			return;
		// The bitmap is made again only when the fitted size changes.
		if (mEntireBm == null || mEntireBm.getWidth() != mSize.x || mEntireBm.getHeight() != mSize.y)
			mEntireBm = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
		mDrawEntire = new CancellableAsyncTask<Void, Void>(getDrawPageTask(mEntireBm, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y)) {
			@Override
			public void onPostExecute(Void result) {
				mEntireReady = true;
				invalidate();
			}
		};
		mDrawEntire.execute();
	}

	/**
	 * Draws the page again, whole and (when zoomed) its part on screen.
	 */
	public void update() {
		if (mDrawEntire != null) {
			mDrawEntire.cancel();
			mDrawEntire = null;
		}
		drawEntire();
		updateHq(true);
	}

	/**
	 * While the reader shows this page zoomed in, the part on screen is drawn at the zoomed size.
	 */
	public void updateHq(boolean update) {
		// ReaderView.place sets this scale to the reader's zoom, with the pivot at the top left.
		float scale = getScaleX();
		View parent = (View) getParent();
		// Below 1.01 the whole-page bitmap is sharp enough, so any patch is dropped.
		if (mSize == null || parent == null || scale <= 1.01f) {
			removeHq();
			return;
		}
		// Zoomed page size: a 1080-pixel-wide view at scale 2 draws as 2160.
		int sizeX = (int) (getWidth() * scale);
		int sizeY = (int) (getHeight() * scale);
		final Rect area = new Rect(0, 0, sizeX, sizeY);
		// Clips to the part inside the parent, in zoomed pixels: with getLeft() at -500 and a 1080
		// parent, x runs 500 to 1580; off screen, nothing is drawn and the old patch stays.
		if (!area.intersect(-getLeft(), -getTop(), parent.getWidth() - getLeft(), parent.getHeight() - getTop()))
			return;
		// Settling again on the same area and zoom needs no new draw unless update forces it.
		if (!update && area.equals(mPatchArea) && scale == mPatchScale)
			return;
		if (mDrawPatch != null)
			mDrawPatch.cancel();
		// A fresh bitmap each time, since onDraw may still be painting the previous patch.
		final Bitmap bm = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
		final float patchScale = scale;
		mDrawPatch = new CancellableAsyncTask<Void, Void>(getDrawPageTask(bm, sizeX, sizeY, area.left, area.top, area.width(), area.height())) {
			@Override
			public void onPostExecute(Void result) {
				// All three patch fields change together, and only once the draw has ended, so
				// onDraw never pairs an area with another patch's bitmap.
				mPatchBm = bm;
				mPatchArea = area;
				mPatchScale = patchScale;
				invalidate();
			}
		};
		mDrawPatch.execute();
	}

	public void removeHq() {
		if (mDrawPatch != null) {
			mDrawPatch.cancel();
			mDrawPatch = null;
		}
		mPatchBm = null;
		mPatchArea = null;
		invalidate();
	}

	/**
	 * Stops drawing; the bitmaps stay for the page this view shows next.
	 */
	public void releaseResources() {
		if (mDrawEntire != null) {
			mDrawEntire.cancel();
			mDrawEntire = null;
		}
		removeHq();
		mEntireReady = false;
		mSearchBoxes = null;
		mLinks = null;
	}

	public void freeMemory() {
		releaseResources();
		// Frees the pixels now; with the field null, drawEntire creates a new bitmap next time.
		if (mEntireBm != null)
			mEntireBm.recycle();
		mEntireBm = null;
	}

	public void setSearchBoxes(RectF[] searchBoxes) {
		mSearchBoxes = searchBoxes;
		invalidate();
	}

	public void setLinkHighlighting(boolean f) {
		mHighlightLinks = f;
		// Links are fetched once per page, on first highlight; releaseResources clears them for
		// the next page.
		if (f && mLinks == null && mSize != null)
			mLinks = getLinks();
		invalidate();
	}

	public DrawLayer getmDrawLayer() {
		return mDrawLayer;
	}

	public ClickableLayer getmClickable() {
		return mClickable;
	}

	public DicLayer getmDiclayer() {
		return mDiclayer;
	}

	public NoteLayer getNote() {
		return mNote;
	}

	public void setVisibleDrawNoteLayer(int visibility) {
		mDrawLayer.setVisibility(visibility);
		mNote.setVisibility(visibility);
	}

	public void setVisibleClickableLayer(int visibility) {
		mClickable.setVisibility(visibility);
	}

	/**
	 * Puts the layer that MainData's statuses make active on top, so it has the first touch.
	 */
	public void refreshIndexLayer() {
		// Sets MainData.active_layer; each bringChildToFront moves a layer to the top, so the last
		// call there gets the first touch. Values not listed leave the order unchanged.
		MainData.calculateActiveLayer();
		switch (MainData.active_layer) {
			case MainData.TWO_NOTE_FOCUS_ACTIVE:
			case MainData.FOUR_NOTE_FOCUS_READ_ONLY:
			case MainData.SIX_NOTE_FOCUS_ACTIVE:
				bringChildToFront(mClickable);
				bringChildToFront(mDrawLayer);
				bringChildToFront(mNote);
				break;
			case MainData.THREE_DRAW_FOCUS_ACTIVE:
			case MainData.SEVEN_DRAW_FOCUS_ACTIVE:
				bringChildToFront(mClickable);
				bringChildToFront(mNote);
				bringChildToFront(mDrawLayer);
				break;
			case MainData.FIVE_CLICKABLE_NOTE_FOCUS_READ_ONLY:
			case MainData.EIGHT_CLICKABLE_FOCUS:
				bringChildToFront(mDrawLayer);
				bringChildToFront(mNote);
				bringChildToFront(mClickable);
				break;
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before setPage there is no fitted size, so the view takes the parent's size.
		int w = mSize != null ? mSize.x : mParentSize.x;
		int h = mSize != null ? mSize.y : mParentSize.y;
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left, h = bottom - top;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, w, h);
		// The layers place their content by their own size, so they learn the page only now.
		if (mSize != null && w > 0 && h > 0 && mLayersPage != mPageNumber) {
			// Remembered so later layouts of the same page do not reset the layers.
			mLayersPage = mPageNumber;
			mDiclayer.setPageNumber(mPageNumber);
			mDrawLayer.setPageNumber(mPageNumber);
			mNote.setPageNumber(mPageNumber);
			mClickable.setPageNumber(mPageNumber);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// White shows until the first draw of the page has finished.
		canvas.drawColor(Color.WHITE);
		if (mEntireBm != null && mEntireReady)
			canvas.drawBitmap(mEntireBm, null, new Rect(0, 0, getWidth(), getHeight()), mBitmapPaint);
		// The patch is placed in unzoomed coordinates (area left 500 at scale 2 lands at 250); the
		// view's own scale then draws it at full sharpness.
		if (mPatchBm != null)
			canvas.drawBitmap(mPatchBm, null, new RectF(mPatchArea.left / mPatchScale, mPatchArea.top / mPatchScale,
					mPatchArea.right / mPatchScale, mPatchArea.bottom / mPatchScale), mBitmapPaint);
		if (mSearchBoxes != null) {
			mBoxPaint.setColor(HIGHLIGHT_COLOR);
			drawBoxes(canvas, mSearchBoxes);
		}
		if (mHighlightLinks && mLinks != null) {
			mBoxPaint.setColor(LINK_COLOR);
			drawBoxes(canvas, mLinks);
		}
	}

	// Boxes are in page points.
	private void drawBoxes(Canvas canvas, RectF[] boxes) {
		// mSourceScale turns page points into this view's pixels.
		for (RectF r : boxes)
			canvas.drawRect(r.left * mSourceScale, r.top * mSourceScale, r.right * mSourceScale,
					r.bottom * mSourceScale, mBoxPaint);
	}
}

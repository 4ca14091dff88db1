/*
 * Computes the page boxes for a vertically scrolling column, then works out from a scroll position
 * which pages are visible and which one is current. layoutPages must run first, because it fills
 * pageRects and szTotal, which the other three methods read. calcViewPage then sets mTopPage and
 * mLastPage, which getViewPages walks, and turnToPage moves the scroll position to a page box.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Rect;

import java.util.List;

/**
 * Lays out all pages in one scrolling column, a margin above, between and below them. As in
 * SinglePageLayout each page is fitted into the reference box of the root-mean-square page size
 * and keeps its own scale; here the box follows the view width only, since the column scrolls.
 */
public class ContinuousPageLayout extends PageLayout{
	/**
	 * Rerun whenever the view size, scale mode or scale changes, because every box and szTotal
	 * depend on those.
	 */
	@Override
	public void layoutPages(PageRender view) {
		Rect rcBounds = view.getBounds();
		float scale;
		if(view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH){
			// Fit-width: the view width minus both side margins, divided by the RMS page width
			// converted from page units to pixels at scale 1.
			scale = ((float)(rcBounds.width()-2*view.PageMarge.cx))/mulDiv(view.mRMSPageWidth , view.deviceDPI , 7200.0f);
		}
		else if(view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH2){
			// Twice the fit-width scale.
			scale = ((float)(rcBounds.width()*2-2*view.PageMarge.cx))/mulDiv(view.mRMSPageWidth , view.deviceDPI , 7200.0f);
		}
		else
			scale = view.mScale;

		float scaleF = scale * view.deviceDPI;
		view.setScale(scale);
		// The reference box in pixels at the chosen scale, truncated to whole pixels.
		float f_lWidth = (int)mulDiv(view.mRMSPageWidth, scaleF, 7200.0f);
		float f_lHeight = (int)mulDiv(view.mRMSPageHeight, scaleF, 7200.0f);

		szTotal.width = (int)f_lWidth;
		// A column narrower than the view takes the full view width so pages are centred in it. A
		// wider one adds a margin on each side and becomes wider than the view.
		if(szTotal.width < rcBounds.width()-2*view.PageMarge.cx)
			szTotal.width = rcBounds.width();
		else
			szTotal.width += 2*view.PageMarge.cx;

		// Each page is fitted inside the reference box with its aspect ratio kept, centred across
		// szTotal and placed below the previous one.
		int top = view.PageMarge.cy;
		for(int i=0; i<view.mPageCount; i++){
			PageSize pZ = view.pageSizes.get(i);
			// The smaller ratio fits the page inside the reference box with its aspect ratio kept.
			// A page with the reference aspect fills the box; a narrower page is limited by height
			// and gets space on its sides.
			float scaleH = f_lHeight / mulDiv(pZ.cy , view.deviceDPI , 7200.0f);
			float scaleW = f_lWidth / mulDiv(pZ.cx , view.deviceDPI , 7200.0f);
			float pageScale = Math.min(scaleH, scaleW);
			float pageScaleF = pageScale * view.deviceDPI;
			float pageWidth = mulDiv(pZ.cx, pageScaleF, 7200.0f);
			float pageHeight = mulDiv(pZ.cy, pageScaleF , 7200.0f);
			float f_lLeft = (szTotal.width-pageWidth) / 2;
			PageBox pB = view.pageRects.get(i);
			pB.setRect(0, 0, pageWidth, pageHeight);
			pB.top = top;
			pB.bottom = (int)(top + pageHeight);
			pB.left = (int)f_lLeft;
			pB.right = (int)(f_lLeft + pageWidth);
			pB.scale = pageScale;
			pB.scaleF = pageScaleF;
			// The next page starts one vertical margin below this one. After the last page, top
			// already includes the bottom margin, which is why szTotal.height takes top as it is.
			top = pB.bottom + view.PageMarge.cy;
		}
		szTotal.height = top;
		// A short document is stretched to at least the view height.
		if(szTotal.height < rcBounds.height())
			szTotal.height = rcBounds.height();
	}

	/**
	 * The visible range is every page that overlaps the view from y down. The current page stays
	 * while it is wholly in view; otherwise it is the top page, or the next one once less than half
	 * of the top page (or of the view, for a page taller than the view) still shows.
	 */
	public void calcViewPage(PageRender view, int y, int yOrg) {
		int bottom = y + view.getBounds().height();
		int topPage = 0;
		int lastPage = 0;
		int nearPage = 1;
		for(int i=0; i<view.mPageCount; i++){
			PageBox pB = view.pageRects.get(i);
			// Boxes are laid out in increasing top order, so the loop can stop at the first page
			// that starts below the view.
			if(pB.top >= bottom)
				break;
			// nearPage ends as the last page whose top is at or above y. Its starting value of 1
			// covers a view that lies above the first page.
			if(pB.top <= y)
				nearPage = i + 1;
			if(pB.bottom > y){
				if(topPage == 0)
					topPage = i + 1;
				lastPage = i + 1;
			}
		}
		// No page overlaps the view: the page above it stands for the view.
		if(topPage == 0){
			topPage = nearPage;
			lastPage = nearPage;
		}
		view.mTopPage = topPage;
		view.mLastPage = lastPage;

		// A current page is kept only while it is wholly inside the view; partly visible pages
		// fall through to the rule below.
		if(view.mCurPage >= topPage && view.mCurPage <= lastPage){
			PageBox cur = view.pageRects.get(view.mCurPage-1);
			if(cur.top >= y && cur.bottom <= bottom)
				return;
		}
		PageBox pB = view.pageRects.get(topPage-1);
		// For example, with the view at y 1000 to 2000 and the top page at 900 to 1300: shown =
		// 300 and half = min(400, 1000) / 2 = 200, so that page becomes current. If the top page
		// spans 600 to 1300, half = min(700, 1000) / 2 = 350, and the next page becomes current.
		int shown = Math.min(pB.bottom, bottom) - Math.max(pB.top, y);
		int half = Math.min(pB.bottom - pB.top, bottom - y) / 2;
		if(shown < half && topPage < lastPage)
			view.mCurPage = topPage + 1;
		else
			view.mCurPage = topPage;
	}

	/**
	 * One LayoutObject per page from mTopPage to mLastPage. Page numbers are 1-based, and
	 * pageRects is indexed by page - 1.
	 */
	public void getViewPages(PageRender view, Rect rcClip, List<LayoutObject> vobjs) {
		for(int page = view.mTopPage; page <= view.mLastPage; page++){
			vobjs.add(pageObject(view.pageRects.get(page-1), page));
		}
	}

	/**
	 * Scrolls the page's top, less the margin, to the top of the view. With x != -1, x and y are
	 * pixels within the page, and that point is scrolled to the view's top-left corner, less the
	 * margins. The scroll lays out the tiles and then sets mCurPage from the new position.
	 */
	public void turnToPage(PageRender view, int nPage, int x, int y) {
		view.mCurPage = nPage;
		PageBox pB = view.pageRects.get(nPage-1);
		// x is measured from the page's content origin. Math.max keeps the offset from going
		// negative near the top-left of the document.
		if(x != -1)
			view.setContentOffset(Math.max(0, pB.contentLeft() + x - view.PageMarge.cx),
					Math.max(0, pB.contentTop() + y - view.PageMarge.cy));
		else
			view.setContentOffset(0, pB.top - view.PageMarge.cy);
	}
}

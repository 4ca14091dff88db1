/*
 * Lays out a document's pages either one at a time or as side-by-side pairs, and picks which pages
 * are visible. layoutPages sets the scale from the scale mode and the view bounds, sizes szTotal
 * and writes a PageBox into view.pageRects for each page. getViewPages reads those boxes back for
 * the pages from mTopPage to mLastPage, which calcViewPage derives from the mCurPage that
 * turnToPage sets. Page numbers are 1-based and map to list index page-1.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public class SinglePageLayout extends PageLayout{
	@Override
	public void layoutPages(PageRender view) {
		Rect rcBounds = view.getBounds();
		int totalWidth = 0;
		int totalHeight = 0;
		float f_lWidth = 0;
		float f_lHeight = 0;
		float f_lLeft = 0.0f;
		float f_lTop = 0.0f;

		// Double-page mode sizes every pair from the largest page size, so each half of a pair is
		// f_lDoublePageWidth wide whatever the page's own width.
		if(view.isDoublePage()){
			if(view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH){
				// FITWIDTH gives each page half the view width: with bounds 1080 wide and
				// PageMarge.cx 20, a page may take 1080/2 - 40 = 500 pixels. The smaller of the
				// height and width ratios wins.
				float scaleH = ((float)(rcBounds.height()-2*view.PageMarge.cy))/mulDiv(view.mMaxPageHeight , view.deviceDPI , 7200.0f); 
				float scaleW = ((float)(rcBounds.width()/2 -2*view.PageMarge.cx))/mulDiv(view.mMaxPageWidth , view.deviceDPI , 7200.0f);
				view.setScale(Math.min(scaleH, scaleW));
			}
			else if(view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH2){
				// FITWIDTH2 lets one page take the full bounds width and twice the bounds height,
				// so a pair can come out wider than the view. In any other mode no new scale is
				// set and getScaleF below returns the current one.
				float scaleH = ((float)(rcBounds.height()*2-2*view.PageMarge.cy))/mulDiv(view.mMaxPageHeight , view.deviceDPI , 7200.0f);
				float scaleW = ((float)(rcBounds.width()-2*view.PageMarge.cx))/mulDiv(view.mMaxPageWidth , view.deviceDPI , 7200.0f);
				view.setScale(Math.min(scaleH, scaleW));
			}
							
			float f_lDoublePageWidth = mulDiv(view.mMaxPageWidth, view.getScaleF(), 7200.0f);
			f_lHeight = mulDiv(view.mMaxPageHeight, view.getScaleF(), 7200.0f);
			totalHeight = (int)f_lHeight;
			f_lWidth = 2*f_lDoublePageWidth;
			szTotal.width = (int)f_lWidth;
			szTotal.height = totalHeight;			

			// Content narrower than the bounds less both margins is widened to the full bounds,
			// and wider content gets a margin on each side. With bounds 1000 and cx 20, a width of
			// 900 (< 960) gives 1000 and a width of 980 gives 1020. The height follows the same
			// rule with cy.
			if(szTotal.width < rcBounds.width()-2*view.PageMarge.cx)
				szTotal.width = rcBounds.width();
			else
				szTotal.width += 2*view.PageMarge.cx;
			if(szTotal.height < rcBounds.height()-2*view.PageMarge.cy)
				szTotal.height = rcBounds.height();
			else
				szTotal.height += 2*view.PageMarge.cy;
			int i=0;
			// Pages are paired by index as (0,1), (2,3) and so on. The bound mPageCount-1 stops
			// before a pair that would lack its right page, so with 5 pages the loop covers
			// indices 0 to 3 and leaves i at 4.
			for(i=0; i<view.mPageCount-1; i+=2){					
				PageSize pZ = view.pageSizes.get(i);
				f_lWidth = mulDiv(pZ.cx , view.getScaleF(), 7200.0f);
				f_lHeight = mulDiv(pZ.cy , view.getScaleF(), 7200.0f);

				// The left page is centred in its half, and vertically in the pair height.
				f_lLeft = (f_lDoublePageWidth-f_lWidth) / 2;
				f_lTop = (totalHeight-f_lHeight) / 2;
				PageBox pB = view.pageRects.get(i);					
				pB.setRect(f_lLeft, f_lTop, f_lLeft + f_lWidth, f_lTop + f_lHeight);
				// After setRect, top and bottom are overwritten so the box spans the whole pair
				// height, 0 to totalHeight.
				pB.top = 0;
				pB.bottom = totalHeight;	
	
									
				PageSize pZ2 = view.pageSizes.get(i+1);					
				f_lWidth = mulDiv(pZ2.cx , view.getScaleF(), 7200.0f);
				f_lHeight = mulDiv(pZ2.cy , view.getScaleF(), 7200.0f);
				// The right page is not centred: it starts at the middle line, so pages of
				// different widths meet in the middle.
				f_lLeft = f_lDoublePageWidth;
				f_lTop = (totalHeight-f_lHeight) / 2;

				PageBox pB2 = view.pageRects.get(i+1);					
				pB2.setRect(f_lLeft, f_lTop, f_lLeft + f_lWidth, f_lTop + f_lHeight);					
				pB2.top = 0;
				pB2.bottom = totalHeight;
			}
			// An odd page count leaves one page, which is laid out alone in the left half. With an
			// even count i equals mPageCount and this block is skipped.
			if(i<view.mPageCount){
				PageSize pZ = view.pageSizes.get(i);
				f_lWidth = mulDiv(pZ.cx , view.getScaleF(), 7200.0f);
				f_lHeight = mulDiv(pZ.cy , view.getScaleF(), 7200.0f);

				f_lLeft = (f_lDoublePageWidth-f_lWidth) / 2;
				f_lTop = (totalHeight-f_lHeight) / 2;
				PageBox pB = view.pageRects.get(i);					
				pB.setRect(f_lLeft, f_lTop, f_lLeft + f_lWidth, f_lTop + f_lHeight);		
				pB.top = 0;
				pB.bottom = totalHeight;
			}
		}
		else{
			// Single-page mode fits every page into one frame sized from mRMSPageWidth and
			// mRMSPageHeight. Modes other than the two fit modes keep view.mScale. FITWIDTH2
			// doubles both the width and the height allowance.
			float scale;
			if(view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH){
				float scaleH = ((float)(rcBounds.height()-2*view.PageMarge.cy))/mulDiv(view.mRMSPageHeight , view.deviceDPI , 7200.0f);
				float scaleW = ((float)(rcBounds.width()-2*view.PageMarge.cx))/mulDiv(view.mRMSPageWidth , view.deviceDPI , 7200.0f);
				scale = Math.min(scaleH, scaleW);
			}
			else if(view.ScaleMode == PageRender.SCALE_MODE.FITWIDTH2){
				float scaleH = ((float)(rcBounds.height()*2-2*view.PageMarge.cy))/mulDiv(view.mRMSPageHeight , view.deviceDPI , 7200.0f);
				float scaleW = ((float)(rcBounds.width()*2-2*view.PageMarge.cx))/mulDiv(view.mRMSPageWidth , view.deviceDPI , 7200.0f);
				scale = Math.min(scaleH, scaleW);
			}
			else
				scale = view.mScale;
								
			float scaleF = scale * view.deviceDPI;			
			view.setScale(scale);
			float totalPageWidth = mulDiv(view.mRMSPageWidth, scaleF, 7200.0f);
			// The width is truncated to whole pixels before it becomes the frame width f_lWidth
			// used below.
			totalPageWidth = (int)totalPageWidth;
			totalWidth = (int)totalPageWidth;
			szTotal.width = totalWidth;

			totalHeight = (int)mulDiv(view.mRMSPageHeight, scaleF, 7200.0f);
			szTotal.height = totalHeight;			
			f_lWidth = totalPageWidth;
			f_lHeight = totalHeight;

			if(szTotal.width < rcBounds.width()-2*view.PageMarge.cx)
				szTotal.width = rcBounds.width();
			else
				szTotal.width += 2*view.PageMarge.cx;
			if(szTotal.height < rcBounds.height()-2*view.PageMarge.cy)
				szTotal.height = rcBounds.height();
			else
				szTotal.height += 2*view.PageMarge.cy;
			for(int i=0; i<view.mPageCount; i++){
				PageSize pZ = view.pageSizes.get(i);
				// Each page gets its own scale, the smaller of the frame-to-page ratios for height
				// and width, so pages of different sizes share one frame.
				float scaleH = f_lHeight / mulDiv(pZ.cy , view.deviceDPI , 7200.0f);
				float scaleW = f_lWidth / mulDiv(pZ.cx , view.deviceDPI , 7200.0f);
				float pageScale = Math.min(scaleH, scaleW);
				float pageScaleF = pageScale * view.deviceDPI;
				float pageWidth = mulDiv(pZ.cx, pageScaleF, 7200.0f);
				float pageHeight = mulDiv(pZ.cy, pageScaleF , 7200.0f);
				// The offsets centre the page in szTotal, which already holds the margins or the
				// full bounds, not in the frame.
				f_lTop = (szTotal.height-pageHeight) / 2;
				f_lLeft = (szTotal.width-pageWidth) / 2;
				PageBox pB = view.pageRects.get(i);					
				// setRect stores the page size at the origin. The integer edges are then replaced
				// with the centred position, and the page's own scale and scaleF are kept in the
				// box.
				pB.setRect(0, 0, pageWidth, pageHeight);
				pB.top = (int)f_lTop;
				pB.bottom = (int)(f_lTop + pageHeight);
				pB.left = (int)f_lLeft;
				pB.right = (int)(f_lLeft + pageWidth);
				pB.scale = pageScale;
				pB.scaleF = pageScaleF;
			}
		}
	}	

	/**
	 * The visible range is the current page. In double-page mode it also includes the next page
	 * when there is one, that is when mPageCount exceeds mLastPage.
	 */
	public void calcViewPage(PageRender view, int yPos, int yOrg) {
		view.mTopPage = view.mCurPage;
		view.mLastPage = view.mCurPage;
		if(view.isDoublePage() && view.mPageCount > view.mLastPage){
			view.mLastPage++;
		}
		return;
	}

	
	public void getViewPages(PageRender view, Rect rcClip, List<LayoutObject> vobjs) {
		float f_lWidth = mulDiv(view.mMaxPageWidth, view.getScaleF(), 7200.0f);
		float f_lHeight = mulDiv(view.mMaxPageHeight, view.getScaleF(), 7200.0f);
		if(view.isDoublePage()){
			Point ptOffset = new Point(0,0);

			// With only one page visible, the left edge is still worked out for two page widths,
			// so the lone page sits where the left page of a pair would be.
			if(view.mLastPage == view.mTopPage){
				contentRect.left = (int)((szTotal.width - 2 * f_lWidth) / 2);
				contentRect.top = (int)((szTotal.height - f_lHeight) / 2);
				contentRect.right = (int)(contentRect.left + f_lWidth);
				contentRect.bottom = (int)(contentRect.top + f_lHeight);				
			}				
			else{
				contentRect.left = (int)((szTotal.width - 2 * f_lWidth) / 2);
				contentRect.top = (int)((szTotal.height - f_lHeight) / 2);
				contentRect.right = (int)(contentRect.left + 2 * f_lWidth);
				contentRect.bottom = (int)(contentRect.top + f_lHeight);
			}

			// ptOffset is zero, so each view origin is the box's top-left corner. Each layout box
			// is one pixel wider than its page.
			int pageIndex = view.mTopPage-1;					
			PageBox pxRect = view.pageRects.get(pageIndex);					
			LayoutObject lop = new LayoutObject();
			lop.type = 1;
			lop.page = view.mTopPage;
			lop.ptViewOrg.y = pxRect.TopLeft().y - ptOffset.y;
			lop.ptViewOrg.x = pxRect.TopLeft().x - ptOffset.x;
			lop.box.set(0,0,pxRect.width()+1,pxRect.height());
			lop.scale = view.mScale;  
			vobjs.add(lop);					
			if(view.mTopPage < view.mLastPage){ 							
				pageIndex = view.mLastPage-1;					
				pxRect = view.pageRects.get(pageIndex);					
				lop = new LayoutObject();
				lop.type = 1;
				lop.page = view.mLastPage;
				lop.ptViewOrg.y = pxRect.TopLeft().y - ptOffset.y;
				lop.ptViewOrg.x = pxRect.TopLeft().x - ptOffset.x;
				// The second page's box starts at its own left edge instead of at 0.
				lop.box.set(pxRect.left,0,pxRect.left+pxRect.width()+1,pxRect.height());						
				lop.scale = view.mScale;
				vobjs.add(lop);									 							
			}
		}
		else{
			vobjs.add(pageObject(view.pageRects.get(view.mCurPage-1), view.mCurPage));
		}
		return;		
	}
	
	public void turnToPage(PageRender view, int nPage, int docXOffset, int docYOffset) {
		view.mCurPage = nPage;
		
		// Double-page views start on an odd page, so pages pair as (1,2), (3,4), matching the
		// index pairs in layoutPages. Turning to page 4 shows pages 3 and 4.
		if(view.isDoublePage() && nPage%2 == 0)
			view.mCurPage = nPage - 1;

		// The scroll offset is reset before the tiles are laid out again for the new page.
		view.setContentOffset(0,0);
		view.myview.layoutTiledView();
		return;
	}
}

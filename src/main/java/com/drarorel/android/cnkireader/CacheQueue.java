/*
 * Holds page images in insertion order up to maxCacheObj, and asks the PageRender which pages are
 * in view when choosing one to evict.
 */
package com.drarorel.android.cnkireader;

import java.util.ArrayList;
import java.util.List;

public class CacheQueue {
	List<ImageCacheObject> objs = new ArrayList<ImageCacheObject>();

	int maxCacheObj = 100;
	PageRender render;
    public CacheQueue(PageRender r) {
    	render = r;
    }

	public ImageCacheObject objectForPage(int page) {
		// Scanning from the end returns the newest entry for a page.
		for (int i = objs.size() - 1; i >= 0; i--) {
			ImageCacheObject obj = objs.get(i);
			if (obj != null && obj.Page == page) {
				return obj;
			}
		}
		return null;
	}

	public void save()
	{
		for(int i=0; i < objs.size(); i++)
		{
			objs.get(i).save();
		}
	}
    public void clear(int topPage, int lastPage) {
        for (int i = 0; i < objs.size();) {
            ImageCacheObject obj = objs.get(i);
            if (obj.Page < topPage || obj.Page > lastPage) {
                obj.Image.recycle();
                objs.remove(i);
            } else
                i++;
        }
    }

	public void addObject(ImageCacheObject anObject) {
		objs.add(anObject);
		if (objs.size() > maxCacheObj) {
			// Stops before the entry just added and evicts only the oldest page that is out of
			// view, saving it rather than recycling its bitmap. If every page is in view, the list
			// stays over the cap.
			for (int i = 0; i < objs.size() - 1; i++) {
				ImageCacheObject obj = objs.get(i);
				if (render.pageInView(obj.Page) == false) {
					objs.remove(i);
					obj.save();
					break;
				}
			}
		}
	}
	
	public void setMaxCacheObj(int maxobj) {
		// Doubled with a floor of 3: 1 gives 3, and 10 gives 20.
		maxCacheObj = maxobj * 2;
		if (maxCacheObj < 3)
			maxCacheObj = 3;
	}
}

/*
 * Indexes images by their anchor cell, so that callers can fetch every image anchored inside a
 * given cell range.
 */
package com.cydevia.ooxml.sml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageTable {

    /**
     * Images sharing an anchor cell stay in input order in one list; grouping relies on
     * SmlCellReference equality and hashing.
     */
    private Map<SmlCellReference, List<ImageInfo>> imageMap = new HashMap<SmlCellReference, List<ImageInfo>>();

    protected ImageTable(List<ImageInfo> allImages) {
        for (ImageInfo imageInfo : allImages) {
            SmlCellReference anchorCell = imageInfo.getAnchorCell();
            List<ImageInfo> list = imageMap.get(anchorCell);
            if (list == null) {
                list = new ArrayList<ImageInfo>();
                imageMap.put(anchorCell, list);
            }
            list.add(imageInfo);
        }
    }

    /**
     * Checks every anchored cell against the range, so cost grows with the number of distinct
     * anchor cells; the order across cells follows HashMap iteration and is unspecified.
     */
    public List<ImageInfo> getImages(SmlCellRange range) {
        List<ImageInfo> result = new ArrayList<ImageInfo>();
        for (Map.Entry<SmlCellReference, List<ImageInfo>> entry : imageMap.entrySet()) {
            SmlCellReference cell = entry.getKey();
            if (range.containsCell(cell.getRowIndex(), cell.getColumnIndex())) {
                result.addAll(entry.getValue());
            }
        }
        return result;
    }

}

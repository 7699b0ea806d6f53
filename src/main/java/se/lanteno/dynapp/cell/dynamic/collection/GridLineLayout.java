/*
 * Bookkeeping for laying items out in a fixed number of lines: per-line sizes and maxima, the
 * current line and the offset within it, and row and column counters. The arrays start empty and
 * must be allocated with the line count before any lookup; the checks reject only indexes past the
 * end. placeItem picks the shortest suitable line for each item, while addItem fills lines in
 * order and wraps when the parent size is exceeded.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

class GridLineLayout {
    private int[] lineSizes = new int[0];
    private int[] lineMax = new int[0];
    private int lineExtent;
    private int lineOffset;
    private int firstIndex;
    private int line;
    private int columnIndex;
    private int rowIndex;

    public void allocateLineMax(int size) {
        lineMax = new int[size];
    }

    public int getLineMax(int line) {
        if (line >= lineMax.length) {
            throw new IndexOutOfBoundsException("Line does not exist");
        }
        return lineMax[line];
    }

    public void updateLineMax(int line, int size) {
        if (line >= lineMax.length) {
            throw new IndexOutOfBoundsException("Line does not exist");
        }
        // Keeps the largest size seen for the line.
        if (lineMax[line] < size) {
            lineMax[line] = size;
        }
    }

    public void allocateLineSizes(int size) {
        lineSizes = new int[size];
    }

    public int getLineSize(int line) {
        if (line >= lineSizes.length) {
            throw new IndexOutOfBoundsException("Line does not exist");
        }
        return lineSizes[line];
    }

    public void setLineSize(int line, int size) {
        if (line >= lineSizes.length) {
            throw new IndexOutOfBoundsException("Line does not exist");
        }
        lineSizes[line] = size;
    }

    public void updateLineSize(int line, int size) {
        if (line >= lineSizes.length) {
            throw new IndexOutOfBoundsException("Line does not exist");
        }
        if (lineSizes[line] < size) {
            lineSizes[line] = size;
        }
    }

    public int getLineCount() {
        return lineSizes.length;
    }

    /**
     * Needs at least one allocated line, since getLineSize(0) throws otherwise.
     */
    public void placeItem(int size, int spacing) {
        int lineNumber = 0;
        int line = getLineSize(0);

        for (int i = 1; i < getLineCount(); i++) {
            if (getLineSize(i) + 2 * (size + spacing) / 3 <= line) {
                line = getLineSize(i);
                lineNumber = i;
            }
        }

        this.line = line;
        lineOffset = lineNumber;
        setLineSize(lineNumber, getLineSize(lineNumber) + spacing + size);
    }

    public void addItem(int index, int mSize, int spacing, int parentSize) {
        // Wraps only when the item would overflow, the current line already holds something and
        // another line exists; the last line takes any overflow. With parentSize 100, lineExtent
        // 70, mSize 40 and spacing 10: 120 > 100, so the item starts the next line with an extent
        // of 40.
        if (lineExtent + mSize + spacing > parentSize
                && lineExtent > 0 &&  line + 1 < lineSizes.length) {
            line++;
            lineOffset = 0;
            firstIndex = index;
            lineExtent = mSize;
        }
        else {
            // Otherwise the item follows the current extent plus spacing. With an extent of 30,
            // mSize 40 and spacing 10, the offset becomes 40 and the extent 80.
            lineOffset = lineExtent > 0 ? lineExtent + spacing : lineOffset;
            lineExtent = lineOffset + mSize;
        }
    }

    public int getLine() {
        return line;
    }

    public int getLineOffset() {
        return lineOffset;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public void nextColumn() {
        columnIndex++;
    }

    public void nextRow() {
        rowIndex++;
    }
}

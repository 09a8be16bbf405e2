/*
 * Writes an Excel workbook through the JExcelApi (jxl) library. The constructor creates the
 * workbook file and one sheet at index 0; callers then add label cells, optionally size columns to
 * their content, and call save last to write and close the file. Bold and plain Arial cell formats
 * at initialSize points are built on first request and reused after that.
 */
package com.obtanor.atworkseries.utils;

import jxl.Cell;
import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import java.io.File;
import java.io.IOException;

public class SpreadsheetWriter {

    WritableWorkbook workbook;
    WritableFont.FontName settings = WritableFont.ARIAL;
    WritableSheet sheet;

    /**
     * Point size shared by both lazily built fonts.
     */
    int initialSize = 10;
    WritableCellFormat styledSheet = null;
    WritableCellFormat rawSheet = null;
    WritableCellFormat formattedSheet = null;
    WritableCellFormat plainSheet = null;
    WritableCellFormat spareSheet = null;
    WritableCellFormat spareSheetTwo = null;

    // Open the workbook file and create a sheet with the given name
    public SpreadsheetWriter(File file, String name)  {
        try {
            workbook = Workbook.createWorkbook(file);


        } catch (IOException io) {
            io.printStackTrace();
        }

        sheet = workbook.createSheet(name, 0);

    }

    /**
     * Each call builds a new format with wrapping and the given alignment. withBorder adds a
     * medium border on all sides and a 25% grey fill. The sheet comes from the parameter, not from
     * the field.
     */
    public void addLabel(WritableSheet sheet, int column, int row, String s, Alignment fmt, boolean withBorder) throws WriteException {
        WritableCellFormat cellFormat = new WritableCellFormat();

        cellFormat.setAlignment(fmt);
        cellFormat.setWrap(true);
        if (withBorder) {
            cellFormat.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
            cellFormat.setBackground(Colour.GREY_25_PERCENT);
        }

        Label label = new Label(column, row, s, cellFormat);
        sheet.addCell(label);

    }

    /**
     * Built on the first call as bold Arial, left aligned; later calls return the same object.
     */
    public WritableCellFormat getStyledSheet() throws WriteException {
        if (styledSheet == null) {
            WritableFont s = new WritableFont(settings, initialSize, WritableFont.BOLD);
            styledSheet = new WritableCellFormat(s);
            styledSheet.setAlignment(Alignment.LEFT);
        }
        return styledSheet;
    }

    public WritableSheet getSheet() {
        return sheet;
    }

    /**
     * Uses the same lazy pattern as getStyledSheet, but without bold.
     */
    public WritableCellFormat getPlainSheet() throws WriteException {
        if (plainSheet == null) {
            WritableFont s = new WritableFont(settings, initialSize);
            plainSheet = new WritableCellFormat(s);
            plainSheet.setAlignment(Alignment.LEFT);
        }
        return plainSheet;
    }

    public void autoFitColumns() {

        for (int col = 0; col < sheet.getColumns(); col++)  {
            Cell[] cells = sheet.getColumn(col);
            // Loop through the cells in each row to find the cell with
            // the most text in order to compute the best column width value
            if (cells.length !=0) {
                // width holds the trimmed length of the last cell whose raw text was longer than
                // the width so far; blank cells never set it.
                int width = -1;
                for (int row = 0; row < cells.length; row++) {
                    if (cells[row].getContents().length() > width) {
                        // size the column to the trimmed length of the content
                        String content = cells[row].getContents();
                        if (content != null && !content.trim().equals(""))
                            width = content.trim().length();
                    }
                }

                // -1 means no non-blank cell was found, so the column keeps its current width.
                if (width != -1) {

                    // 255 characters is Excel's column width limit.
                    if (width > 255)
                        width = 255;

                    // Set the column width to be the width of the
                    // widest cell in the column
                    CellView cv = sheet.getColumnView(col);
                    // jxl column sizes are in 1/256 of a character width, so a width of 10 becomes
                    // 10*256+100 = 2660.
                    cv.setSize(width*256+100);

                    sheet.setColumnView(col, cv);
                }
            }
        }
    }   
    
    public void save() throws WriteException, IOException {
        // write the workbook data, then close it

        workbook.write();
        // write must come first, because once the workbook is closed it accepts no more cells.
        workbook.close();

    }
}

package com.obtanor.atworkseries.utils;

import g.r.i_2;
import g.r.j_2;
import g.r.l;
import g.r.m;
import g.r.o.o;
import g.r.o.t0;

import java.io.File;
import java.io.IOException;

public class SpreadsheetWriter {

    m workbook;
    j_2.b_2 settings = j_2.u;
    l sheet;

    int initialSize = 10;
    i_2 styledSheet = null;
    i_2 rawSheet = null;
    i_2 formattedSheet = null;
    i_2 plainSheet = null;
    i_2 spareSheet = null;
    i_2 spareSheetTwo = null;

    // Open the workbook file and create a sheet with the given name
    public SpreadsheetWriter(File file, String name)  {
        try {
            workbook = g.l.f(file);


        } catch (IOException io) {
            io.printStackTrace();
        }

        sheet = workbook.g(name, 0);

    }

    public void addLabel(l sheet, int column, int row, String s, g.p.a_2 fmt, boolean withBorder) throws t0 {
        // A new format object is built for every label. The border is applied only when withBorder
        // is set.
        i_2 cellFormat = new i_2();
        cellFormat.g0(g.p.b_2.b, g.p.c_2.d);

        cellFormat.a0(fmt);
        cellFormat.d0(true);
        if (withBorder) {
            cellFormat.f0(g.p.e_2.t);
        }

        g.r.d_2 label = new g.r.d_2(column, row, s, cellFormat);
        sheet.a(label);

    }

    /**
     * Built once and cached, so later calls return the same instance and changes made through it
     * are seen by every caller.
     */
    public i_2 getStyledSheet() throws t0 {
        if (styledSheet == null) {
            j_2 s = new j_2(settings, initialSize, j_2.w);
            styledSheet = new i_2(s);
            styledSheet.a0(g.p.a_2.c);
        }
        return styledSheet;
    }

    public l getSheet() {
        return sheet;
    }

    /**
     * Cached the same way as getStyledSheet.
     */
    public i_2 getPlainSheet() throws t0 {
        if (plainSheet == null) {
            j_2 s = new j_2(settings, initialSize);
            plainSheet = new i_2(s);
            plainSheet.a0(g.p.a_2.c);
        }
        return plainSheet;
    }

    public void autoFitColumns() {

        // Each column's width becomes the length of its longest non-blank trimmed text. Columns
        // with no such text keep their width.
        for (int col = 0; col < sheet.g(); col++)  {
            g.a_2[] cells = sheet.c(col);
            // Loop through the cells in each row to find the cell with
            // the most text in order to compute the best column width value
            if (cells.length !=0) {
                int width = -1;
                for (int row = 0; row < cells.length; row++) {
                    if (cells[row].h().length() > width) {
                        // size the column to the trimmed length of the content
                        String content = cells[row].h();
                        if (content != null && !content.trim().equals(""))
                            width = content.trim().length();
                    }
                }

                if (width != -1) {

                    // Capped at 255 characters. 10 characters give 10*256+100 = 2660, and the cap
                    // gives 65380.
                    if (width > 255)
                        width = 255;

                    // Set the column width to be the width of the
                    // widest cell in the column
                    g.e_2 cv = sheet.f(col);
                    cv.j(width*256+100);

                    sheet.d(col, cv);
                }
            }
        }
    }   
    
    public void save() throws o, IOException {
        // write the workbook data, then close it

        workbook.h();
        workbook.f();

    }
}

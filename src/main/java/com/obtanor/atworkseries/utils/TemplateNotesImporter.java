package com.obtanor.atworkseries.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import java.io.IOException;
import java.io.InputStream;

public class TemplateNotesImporter {
    
    /**
     * Checks run in order and later matches overwrite earlier ones, so a header with several
     * keywords maps to the last one: "CATEGORY_ID" becomes "_id". Headers with no keyword, or any
     * table other than tpl_notes, map to "".
     */
    private static String columnFor(String format, String tableName) {
        String column = "";
        if (tableName.equals("tpl_notes")) {
            if (format.contains("CATEGORY"))
                column = "tn_cat";
            if (format.contains("NAME"))
                column = "tn_name";
            if (format.contains("TEXT"))
                column = "tn_text";
            if (format.contains("TYPE"))
                column = "tn_type";
            if (format.contains("ID"))
                column = "_id";
        }
        return column;
    }

    public static void importTemplateNotes(InputStream data, SQLiteDatabase database, long companyId) throws IOException {

        try {

            Sheet sheet;
            Workbook workbook = Workbook.getWorkbook(data);

            for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {

                sheet = workbook.getSheet(sheetIndex);

                // create an array to resolve columns to db field names --- don't assume order in the spreadsheet
                String[] fieldNames = new String[sheet.getColumns()];

                boolean skip;
                // One ContentValues serves every row of the sheet. Each row overwrites the key of
                // every column, and tn_co_id is set once per sheet.
                ContentValues includes = new ContentValues();
                includes.put("tn_co_id", companyId);

                // loop rows and columns
                for (int row = 0; row < sheet.getRows(); row++) {

                    skip = false;

                    for (int col = 0; col < sheet.getColumns(); col++) {

                        Cell cell = sheet.getCell(col, row);

                        if (row == 0) {
                            // if it's the first row, create the column headers

                            fieldNames[col] = columnFor(cell.getContents(), "tpl_notes");

                            // don't import the values in the header row
                            skip = true;

                        } else {
                            // not the first row -- look for values
                            if (fieldNames[col].equals("tn_name") && AppUtils.isBlank(cell.getContents()))
                                // name is required
                                skip = true;

                            // record a value
                            includes.put(fieldNames[col], cell.getContents());
                        }
                    }  // end loop


                    // Row 0 only fills fieldNames. A later row is written only when its tn_name
                    // cell is non-blank.
                    if (!skip) {

                        // add line breaks
                        String formatted = includes.getAsString("tn_text");
                        // The steps run in order on the cell text: "a\nb" becomes "a<br/>b", and
                        // two spaces become "&nbsp;&nbsp;". Without a tn_text column the value
                        // stays null.
                        if (formatted != null) {
                            formatted = formatted.replaceAll("\n", "<br/>");
                        }

                        // insert character entities
                        if (formatted != null) {
                            formatted = formatted.replaceAll("  ", "&nbsp;&nbsp;");
                        }

                        // underline blanks
                        if (formatted != null) {
                            // "___*" matches two or more underscores, so "__" and "_____" both
                            // become "<u>___</u>".
                            formatted = formatted.replaceAll("___*", "<u>___</u>");
                        }

                        includes.put("tn_text", formatted);

                        // A row with an ID column updates the record with that _id instead of
                        // inserting. Rows of a sheet with no ID column are always inserted.
                        if (includes.containsKey("_id")) {
                            database.update("tpl_notes", includes, "_id=?", new String[]{includes.getAsString("_id")});
                        } else {
                            database.insert("tpl_notes", null, includes);
                        }

                    }

                }

            }

        } catch (BiffException be) {
            // Only this exception type is printed and swallowed; an IOException from reading
            // reaches the caller.
            be.printStackTrace();
        }
    }

}

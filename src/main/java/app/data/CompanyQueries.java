/*
 * Returns the _id of the first company row with co_isdefault equal to 1, or 0 when no row matches,
 * closing its cursor first.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CompanyQueries {

    public static long getDefaultCompanyId(SQLiteDatabase db) {
        long companyId = 0l;
        String sql = "select _id from company where co_isdefault=1";
        Cursor cr = db.rawQuery(sql,null);
        if(cr.moveToFirst()) {
            companyId = AccountingDatabase.getLong(cr,"_id");
        }
        cr.close();
        return companyId;
    }
}

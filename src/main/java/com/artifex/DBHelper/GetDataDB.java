/*
 * Builds the sorted DataModel list shown for one page, selected by content type. Type 7 is read
 * from the quiz SQLite database returned by DataSerialUtil.getQuizData, with stored titles
 * decrypted through ClassBookEncryption. Other types are filtered out of the per-page table from
 * DataSerialUtil.getHashtableAdditionalData, which is keyed by the page index as a string. getData
 * lists the exams linked to a page and pulls each exam's "origin" value from exam_metadata through
 * getExamMetadata. getData_bk maps the page to a single exam id and lists that exam's questions.
 * Both sort their result with Collections.sort, relying on DataModel's natural ordering.
 */
package com.artifex.DBHelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.artifex.util.Log;
import com.norvetro.classbook.model.DataModel;
import com.norvetro.classbook.util.encryption.ClassBookEncryption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class GetDataDB {
    public static final String TAG = "GetDataDB";

    public GetDataDB(String db_path) {

    }

    public ArrayList<DataModel> getData_bk(int type, int pageIndex) {
        // A new decryptor is created on each call.
        ClassBookEncryption cEdc = new ClassBookEncryption(1);
        ArrayList<DataModel> models = new ArrayList<DataModel>();
        if (type == 7) {
            SQLiteDatabase cls_db = DataSerialUtil.getQuizData();
            Hashtable<Integer, Integer> hashtableExam = DataSerialUtil.getHashTableQuizData();
            // Pages with no entry in the exam table give a null id, so no query runs and the list
            // stays empty.
            Integer examId = hashtableExam.get(pageIndex);
            String querry = examId == null ? null : buildQuerry_bk(examId);
            Cursor cursor = querry == null ? null : cls_db.rawQuery(querry, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int questionId = cursor.getInt(cursor.getColumnIndex("question_id"));
                    String titleEncryp = cursor.getString(cursor.getColumnIndex("question_guide"));
                    String title = "";
                    try {
                        // If decryption throws, the title stays empty and the question is still
                        // added.
                        title = cEdc.decryptString(titleEncryp);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The question id is carried as a string in the DataModel.
                    DataModel questionModel = new DataModel(7, title, "", "", questionId + "", "");
                    models.add(questionModel);
                }
                cursor.close();
            }


        } else {
            Hashtable<String, ArrayList<DataModel>> hashtable = DataSerialUtil.getHashtableAdditionalData();
            // Page keys are strings, so page 5 is looked up as "5".
            String key = String.valueOf(pageIndex);
            boolean containsKey = hashtable.containsKey(key);
            if (containsKey) {
                ArrayList<DataModel> dataModels = hashtable.get(key);
                if (dataModels != null) {
                    for (DataModel dataModel : dataModels) {
                        if (dataModel.getType() == type) {
                            models.add(dataModel);
                        }
                    }
                }
            }
        }
        Collections.sort(models);
        return models;
    }

    public Hashtable<String, String> getExamMetadata(int examId) {
        ClassBookEncryption cEdc = new ClassBookEncryption(1);

        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        SQLiteDatabase cls_db = null;
        Cursor cursor = null;
        try {
            cls_db = DataSerialUtil.getQuizData();
            // The exam id is an int, so concatenating it into the SQL yields only digits.
            String querry = "SELECT * FROM exam_metadata where exam_id=" + examId;
            cursor = cls_db.rawQuery(querry, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(cursor.getColumnIndex("key"));
                    String valueEncryp = cursor.getString(cursor.getColumnIndex("value"));
                    // Rows whose value fails to decrypt keep this placeholder instead of being
                    // dropped.
                    String value = "Error on decryption";
                    try {
                        value = cEdc.decryptString(valueEncryp);
                    } catch (Exception e) {
                        // keep the error placeholder as the value
                    }
                    // Duplicate keys for one exam keep the value of the last row read.
                    hashtable.put(key, value);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            // Both the database and the cursor are closed here; if the query fails, the map is
            // returned empty or partly filled.
            if (cls_db != null) {
                try {
                    cls_db.close();
                } catch (Exception e) {
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return hashtable;
    }

    public ArrayList<DataModel> getData(int type, int pageIndex) {
        ClassBookEncryption cEdc = new ClassBookEncryption(1);
        ArrayList<DataModel> models = new ArrayList<DataModel>();
        if (type == 7) {
            SQLiteDatabase cls_db = DataSerialUtil.getQuizData();
            Cursor cursor = null;
            try {
                // One row per exam placed on this page; an exam linked twice to the same page
                // index would appear twice.
                String querry = buildQuerry(pageIndex);
                cursor = cls_db.rawQuery(querry, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int examId = cursor.getInt(cursor.getColumnIndex("exam_id"));
                        Log.d(TAG, "devuser GetDataDB examId " + examId);
                        String titleEncryp = cursor.getString(cursor.getColumnIndex("name"));
                        Log.d(TAG, "devuser GetDataDB name_en " + titleEncryp);
                        String title = "";
                        try {
                            title = cEdc.decryptString(titleEncryp);
                            Log.d(TAG, "devuser GetDataDB name " + title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Each exam triggers its own metadata query. Example: metadata rows
                        // {origin: A, level: B} give the value A; with no rows the value stays "",
                        // but when rows exist without an origin key, Hashtable.get returns null.
                        Hashtable<String, String> hashtable = getExamMetadata(examId);
                        String value = "";
                        if (!hashtable.isEmpty()) {
                            value = hashtable.get("origin");
                        }
                        DataModel questionModel = new DataModel(7, title, value, "", examId + "", "");
                        models.add(questionModel);
                    }

                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (type == 2) {
            // type 2 also collects entries of type 109
            Hashtable<String, ArrayList<DataModel>> hashtable = DataSerialUtil.getHashtableAdditionalData();
            String key = String.valueOf(pageIndex);
            boolean containsKey = hashtable.containsKey(key);
            if (containsKey) {
                ArrayList<DataModel> dataModels = hashtable.get(key);
                if (dataModels != null) {
                    for (DataModel dataModel : dataModels) {
                        // Entries of type 109 on the page are returned together with type 2
                        // entries.
                        if (dataModel.getType() == type || dataModel.getType() == 109) {
                            models.add(dataModel);
                        }
                    }
                }
            }
        } else {
            Hashtable<String, ArrayList<DataModel>> hashtable = DataSerialUtil.getHashtableAdditionalData();
            String key = String.valueOf(pageIndex);
            boolean containsKey = hashtable.containsKey(key);
            if (containsKey) {
                ArrayList<DataModel> dataModels = hashtable.get(key);
                if (dataModels != null) {
                    for (DataModel dataModel : dataModels) {
                        if (dataModel.getType() == type) {
                            models.add(dataModel);
                        }
                    }
                }
            }
        }
        Collections.sort(models);
        return models;
    }

    private String buildQuerry(int pageIndex) {
        // Joins exam to exam_page on exam_id and keeps the rows whose page_index matches, giving
        // each exam's id and stored name.
        String sql = "SELECT exam.exam_id, name, page_index" + " FROM exam , exam_page"
                + " WHERE  exam.exam_id = exam_page.exam_id" + " AND page_index=" + pageIndex;
        return sql;
    }

    private String buildQuerry_bk(int exam_id) {
        // Lists every question in every segment of the exam, joining segment_question to
        // exam_segment and question, ordered by segment_order first and then question_order.
        String str = "SELECT segment_question.segment_id, segment_question.question_id, exam_segment.segment_name, segment_question.question_order, question.mark ,question.question_guide"
                + " FROM segment_question, exam_segment, question"
                + " WHERE segment_question.segment_id = exam_segment.segment_id "
                + " AND question.question_id = segment_question.question_id  "
                + " AND exam_segment.exam_id =  "
                + exam_id
                + " ORDER BY segment_order, question_order";
        return str;
    }
}

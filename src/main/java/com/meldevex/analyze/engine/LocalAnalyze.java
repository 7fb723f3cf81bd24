/*
 * Loads the XML dictionaries from the app assets into mItems and passes them to the base-class
 * import paths. The Chinese or English file is chosen by Config.mIsInChina. A full analyze
 * releases and clears the items afterwards. analyzeSingle keeps them, so later single-package
 * calls reuse the parsed application dictionary.
 */
package com.meldevex.analyze.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meldevex.android.data.DataItem;
import com.meldevex.android.util.Config;
import com.meldevex.android.xmlparser.ApplicationItemParser;
import com.meldevex.android.xmlparser.ParserPool;
import com.meldevex.android.xmlparser.WebsiteItemParser;
import com.meldevex.android.xmlparser.XMLParser;

import java.io.IOException;
import java.util.ArrayList;

public class LocalAnalyze extends AnalyzeEngine {

    /**
     * Shared between reads, imports and cancel. It may hold application items left by
     * analyzeSingle until analyze, readWebsiteDictionary or cancel clears them.
     */
    ArrayList<DataItem> mItems;

    public LocalAnalyze(Context c) {
        super(c);
        mItems = new ArrayList<DataItem>();
    }

    /**
     * Only "application" and "website" read anything. Any other category reads nothing and just
     * releases items left from earlier single-package calls.
     */
    public void analyze(String category) {
        if (category.equals("application")) {
            readApplicationDictionary();
            analyzeAllApplications(category, mItems);
        } else if (category.equals("website")) {
            readWebsiteDictionary();
            importWebsites(category, mItems);
        }

        for (DataItem item : mItems) {
            item.release();
        }
        mItems.clear();
    }

    private void readApplicationDictionary() {
        // Parsing is skipped when items are already loaded, so repeated analyzeSingle calls read
        // the asset only once.
        if (mItems.size() <= 0) {
            String applicationDictionary = null;
            if (Config.mIsInChina) {
                applicationDictionary = "application_dictionary_zh.xml";
            } else {
                applicationDictionary = "application_dictionary_en.xml";
            }

            XMLParser xml = new XMLParser();
            ApplicationItemParser parser = new ApplicationItemParser(
                    "item", mItems);
            // The parser is registered for the "item" tag in ParserPool before parseXML reads the
            // asset.
            ParserPool.put("item", parser);
            try {
                xml.parseXML(mContext.getAssets().open(applicationDictionary));
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }
        }
    }

    private void readWebsiteDictionary() {
        // Application items that analyzeSingle kept are dropped first, so only websites are read.
        for (DataItem item : mItems) {
            item.release();
        }
        mItems.clear();
        String websiteDictionary = null;
        if (Config.mIsInChina) {
            websiteDictionary = "website_dictionary_zh.xml";
        } else {
            websiteDictionary = "website_dictionary_en.xml";
        }

        XMLParser xml = new XMLParser();
        WebsiteItemParser parser = new WebsiteItemParser(
                "item", mItems);
        ParserPool.put("item", parser);
        try {
            xml.parseXML(mContext.getAssets().open(websiteDictionary));
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
    }

    @Override
    public void cancel() {
        // The flag stops the base-class loop after its current item. The items are released here
        // too, so the loop's dictionary becomes empty from then on.
        mCancel = true;
        for (DataItem item : mItems) {
            item.release();
        }
        mItems.clear();
    }

    @Override
    public void analyzeSingle(String category, String packageName) {
        if (category.equals("application")) {
            // Empty or null package names are ignored, so no import and no dictionary read happen.
            if (!TextUtils.isEmpty(packageName)) {
                readApplicationDictionary();
                analyzeSingleApplications(category, packageName, mItems);
            }
        }
    }
}

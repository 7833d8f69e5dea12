/*
 * Builds snapshots of catalog and price data for offline clients as XML files. Each snapshot is a
 * directory named by the current GMT time. It holds a common subdirectory, one dealer subdirectory
 * per partner, and a top manifest with the record total. Each table is produced by a handler class
 * found by reflection from mSynchTables, and buildData runs only handlers whose data type matches
 * the pass: 0 common, 1 dealer, 2 user. Incremental runs pass the time of the newest snapshot that
 * has a manifest as the lower bound for each handler.
 */
package com.selnolia.reference.appservices.synchserver;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.LightWeightPartnerListBean;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.ListIterator;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OfflineDataSetBuilder {
	
	public OfflineDataSetBuilder() {
		// The formatter is static and shared, so every instance sets GMT on it; this keeps all
		// directory names in one zone that getLastModified can parse back.
		mDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	private static final Logger log = LogManager.getLogger(OfflineDataSetBuilder.class);
	
	/**
	 * Columns: output file and manifest type, handler class under the databuilder package,
	 * description for init, bean class, stub class.
	 */
	public static String mSynchTables[][] = {
			{ "CMGT_PRODUCT", "CMGT_PRODUCT", "Products", "ProductBean",
					"IProductBeanStub" },
			{ "CMGT_PRODUCT_CATEGORY", "CMGT_PRODUCT_CATEGORY",
					"Product Categories", "ProductCategoryBean",
					"IProductCategoryBeanStub" },
			{ "CMGT_PRDCT_CAT_X_PRDCT", "CMGT_PRDCT_CAT_X_PRDCT",
					"Product Categoriy Assignments",
					"ProductCategoryXProductBean", "IProductXCategoryBeanStub" },
			{ "CMGT_PRICELISTS", "CMGT_PRICELISTS", "Price Lists",
					"PriceListOnlyBean", "IPriceListBeanStub" },
			{ "CMGT_PRICELIST_LINES", "CMGT_PRICELIST_LINES", "Price Items",
					"PriceLineOnlyBean", "IPriceLineItemBeanStub" } };

	/**
	 * Gives 14 fixed-width digits plus a zone, so names with one zone sort lexically in time
	 * order; getLastModified relies on this.
	 */
	public static SimpleDateFormat mDateTimeFormat = new SimpleDateFormat(
			"yyyyMMddHHmmssz");

	public static final String MANIFEST_FILE = "MANIFEST.XML";

	public boolean buildOfflineStaticData(boolean bFullBuild) throws Exception {
		long count = 0;
		String offlineDir = "WEB-INF/offlinesync/offlinedata/staticdata";
		offlineDir = LegacyFileUtils.adjustFileName(offlineDir, true, true,
				false);
		File offlineDirFile = new File(offlineDir);
		long lastModifiedTime;
		// buildData also treats 0 as the signal to write empty tables.
		if (bFullBuild)
			lastModifiedTime = 0;
		else
			lastModifiedTime = getLastModified(offlineDirFile);
		long lNow = System.currentTimeMillis();
		String newDirName = mDateTimeFormat.format(new Date(lNow));

		File timeStampDir = new File(offlineDirFile, newDirName);

		count += buildOfflineCommonData(timeStampDir, lastModifiedTime, lNow);
		count += buildOfflineDealersData(timeStampDir, lastModifiedTime, lNow);
		// Older snapshots are removed only after a full build that produced records, so a full
		// build of nothing keeps the previous data.
		if (count > 0) {
			if (bFullBuild) {
				deleteOldData(offlineDirFile, timeStampDir);
			}
		}
		if (count == 0) {
			deleteDir(timeStampDir);
		} else {
			SynchNode manifestNode = new SynchNode("Manifest");
			manifestNode.setProperty("NumRecords", count);
			// The manifest marks the snapshot as complete for getLastModified.
			saveData(manifestNode, timeStampDir, MANIFEST_FILE, System
					.currentTimeMillis());
		}

		return true;
	}

	public long buildOfflineUserData(File parentDir, Long userKey,
			long lastModifiedTime) throws Exception {
		File dir = new File(parentDir, userKey.toString());
		if (dir.exists()) {
			deleteDir(dir);
		}
		long lNow = System.currentTimeMillis();
		// data type 2: per-user data
		return buildData(2, dir,
				userKey, lastModifiedTime, lNow);
	}

	public long buildOfflineDealersData(File timeStampDir,
			long lastModifiedTime, long lNow) throws Exception {
		// get the dealersDir and build the dealer dirs.
		long count = 0;
		LightWeightPartnerListBean partnerList = (LightWeightPartnerListBean) OMWrapper
				.getObject(LightWeightPartnerListBean.class);
		DataContext dc = getDataContext();
		partnerList.restore(dc, null);
		partnerList.setDataContext(dc);
		for (int i = 0; i == 0 || partnerList.getPage(i); i++) {
			ListIterator it = partnerList.getIterator();
			LightWeightPartnerBean bean;
			while (it.hasNext()) {
				bean = (LightWeightPartnerBean) it.next();
				Long partnerKey = bean.getPartnerKey();
				// Each partner gets timeStampDir/dealer/partnerKey. buildData creates the
				// directory before any handler runs, so it exists even with no rows.
				File dir = new File(timeStampDir, "dealer");
				dir = new File(dir, partnerKey.toString());
				// data type 1: per-partner data
				count += buildData(
						1, dir,
						partnerKey, lastModifiedTime, lNow);
			}
		}

		return count;
	}

	public long buildOfflineCommonData(File timeStampDir,
			long lastModifiedTime, long lNow) throws Exception {
		File dir = new File(timeStampDir, "common");
		// data type 0: common data
		return buildData(0, dir,
				null, lastModifiedTime, lNow);
	}

	protected boolean deleteOldData(File offlineDirFile, File timeStampDir) {
		String newDirName = timeStampDir.getName();
		log.debug("NEW DIR NAME:" + newDirName);
		File[] fileList;
		int i;
		fileList = offlineDirFile.listFiles();
		for (i = 0; fileList != null && i < fileList.length; i++) {
			log.debug("OLD DIR NAME:" + fileList[i].getName());
			if (fileList[i].getName().equals(newDirName)) {
				log.debug("skipping dir " + fileList[i].getName());
				continue;
			}
			log.debug("deleting dir " + fileList[i].getName());
			deleteDir(fileList[i]);
		}
		return true;
	}

	/**
	 * Deletes depth first because File.delete fails on a non-empty directory.
	 */
	protected void deleteDir(File dir) {
		File[] fileList = dir.listFiles();
		int i;

		for (i = 0; fileList != null && i < fileList.length; i++) {
			if (fileList[i].isDirectory())
				deleteDir(fileList[i]);
			else
				fileList[i].delete();
		}

		dir.delete();
	}

	/**
	 * Runs each matching handler and writes one XML file per table, plus a manifest listing them.
	 * A null result is always skipped, while an empty one is skipped only on incremental builds,
	 * so a full build writes empty files that count as 0. With total 0 no manifest is written. If
	 * the overall count is also 0, buildOfflineStaticData deletes the snapshot.
	 */
	protected long buildData(int dataType, File dir, Long objectKey, // e.g.
																		// partnerKey
			long lastModifiedTime, long lNow) throws Exception {
		long totalCount = 0;

		Class c;

		SynchNode manifestNode = new SynchNode("Manifest");
		if (!dir.exists())
			dir.mkdirs();

		for (int i = 0; i < mSynchTables.length; i++) {
			String handlerName = "com.selnolia.reference.appservices.synchserver.databuilder."
					+ mSynchTables[i][1];

			String beanName = null;
			if (mSynchTables[i][3] != null)
				beanName = "com.selnolia.bean.simple." + mSynchTables[i][3];

			String stubName = null;
			if (mSynchTables[i][4] != null)
				stubName = "com.selnolia.reference.appservices.synchserver.stub."
						+ mSynchTables[i][4];

			c = Class.forName(handlerName);

			IOfflineSynchDataBuilder builder = (IOfflineSynchDataBuilder) c
					.newInstance();

			// The type check comes after instantiation, so every listed handler class must load
			// and construct even in passes that skip it.
			if (dataType != builder.getDataType())
				continue;

			builder.init(mSynchTables[i][2], beanName, stubName);
			SynchNode dataNode = builder.getAllData(objectKey, lastModifiedTime,
					lNow);
			if (dataNode == null
					|| (dataNode.getChildren().size() == 0 && lastModifiedTime != 0)) {
				continue;
			}

			saveData(dataNode, dir, mSynchTables[i][0], lNow);
			SynchNode fileNode = new SynchNode("File");
			fileNode.setProperty("Type", mSynchTables[i][0]);
			fileNode.setProperty("FileName", mSynchTables[i][0]);
			fileNode.setProperty("Description", builder.getDataDescription());
			fileNode.setProperty("NumRecords", dataNode.getChildren().size());
			boolean bCreateTable = builder.getCreateTable();
			fileNode.setProperty("CreateTable", bCreateTable ? "true" : "false");

			totalCount += dataNode.getChildren().size();
			manifestNode.addChild(fileNode);
		}
		if (totalCount > 0) {
			saveData(manifestNode, dir, MANIFEST_FILE, lNow);
		}

		return totalCount;
	}

	/**
	 * Stamps each file with endTime, so all files of one build share the build time.
	 */
	protected boolean saveData(SynchNode node, File dir, String fName,
			long endTime) throws Exception {
		File fData = new File(dir, fName);
		FileOutputStream fo = new FileOutputStream(fData);
		fo.write(node.toXML().getBytes());
		fo.close();
		fData.setLastModified(endTime);
		return true;
	}

	/**
	 * Scans names from newest to oldest and returns the time parsed from the first one holding a
	 * manifest. It returns 0 for a missing or empty root, or when no snapshot has one. A name with
	 * a manifest that doesn't match the pattern makes parse throw.
	 */
	public long getLastModified(File offlineDirFile) throws Exception {
		long lastModifiedTime = 0;
		String[] fileList = offlineDirFile.list();
		if (fileList == null || fileList.length == 0)
			return lastModifiedTime;
		Arrays.sort(fileList);
		int i;
		File f;
		for (i = fileList.length - 1; i >= 0; i--) {
			log.debug("examing dir " + fileList[i]);
			f = new File(new File(offlineDirFile, fileList[i]), MANIFEST_FILE);
			if (f.exists()) {
				log.debug("got dir " + fileList[i]);
				Date d = mDateTimeFormat.parse(fileList[i]);
				lastModifiedTime = d.getTime();
				break;
			}
		}

		return lastModifiedTime;
	}

	/**
	 * Its page size of 500 drives the dealer paging loop.
	 */
	public DataContext getDataContext() {
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		dc.setNumPerPage(500);
		dc.disableAccessCheck();
		return dc;
	}
}

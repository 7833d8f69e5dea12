package com.selnolia.apps.visualModeler.translate;

import com.selnolia.api.apps.appUtils.FileNameUtil;
import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.bean.BizCompileAllJobBean;
import com.selnolia.apps.visualModeler.util.CycleDetection;
import com.selnolia.apps.visualModeler.util.ProductCategoryBindingHelper;
import com.selnolia.apps.visualModeler.util.StoreFrontCatalogOrg;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.Memory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *   Translator is the top-level class for translating the model into
 *  a file format to be saved to the file system.
 */
public class Translator {
	
	private static final Logger log = LogManager.getLogger(Translator.class); 

	public static final String TRANSLATE_DEFAULT_FILE_PATH = "/";

	/**
	* Constructs a translator using the given model and rule paths
	*/
	public Translator(String modelPath, String rulePath) {
		mHeader = "<?xml version=\"1.0\" encoding='UTF-8' ?>";
		try {
			// If the configurator cannot be obtained, the exception is dropped and m_configurator
			// stays null, so every later configurator clear step is skipped.
			m_configurator = (IConfigurator)OMWrapper.getObject(IConfigurator.class, modelPath, rulePath);
		} catch( Exception x ) {
			;
		}
	}

	/**
	* Default constructor
	*/
	public Translator() {
		mHeader = "<?xml version=\"1.0\" encoding='UTF-8' ?>";
		try {
			m_configurator = (IConfigurator)OMWrapper.getObject(IConfigurator.class);
		} catch( Exception x ) {
			;
		}
	}	
	/** Constructor for translating by locale
	* @param locale to use
	*/
	public Translator(String locale) {
		// This constructor never looks up a configurator, so translations made through it skip all
		// configurator clear steps.
		mHeader = "<?xml version=\"1.0\" encoding='UTF-8' ?>";
		
		m_locale = locale;
		
	}
	/**
	* Sets the header for the translation. Defaults to null
	* @param aHeader header for the model file.
	*/
	public void setHeader(String aHeader) {
		mHeader = aHeader;
	}

	/**
	* Returns the file header
	* @return the file header
	*/
	public String getHeader() {
		return mHeader;
	}

	/**
	* Sets the footer for the translation. Defaults to null.
	* @param aFooter the footer for the model file.
	*/
	public void setFooter(String aFooter) {
		mFooter = aFooter;
	}

	/**
	* Returns the footer
	* @return the file footer
	*/
	public String setFooter() {
		return mFooter;
	}

	/**
	* indicate whether to update category or not,
	* i.e. to expand <_categoryBind> tags
	* @param updateCategory whether or not update category
	*/
	public void setUpdateCategory(boolean updateCategory) {
		mUpdateCategory = updateCategory;
	}

	public boolean getUpdateCategory() {
		return mUpdateCategory;
	}


	/**
	* Translates a model model to it's default serial format.
	* @param aModelKey the model to be translated
	* @throw ICCException if there ia a problem.
	*/
	public void translate(Long aModelKey) throws ICCException, IOException {
		IBizModel model = (IBizModel)OMWrapper.getObject(IBizModel.class, aModelKey);
		translate(model);
	}

	/**
	 * Linear search by model id that stops at the first match; returns -1 when no model in the
	 * list has that id.
	 */
	private int getModelsListIndex(ArrayList modelList, long id) {
		int ret = -1;
		for( int i = 0; i < modelList.size() && ret < 0; i++ ) {
			IBizModel testModel = (IBizModel)modelList.get(i);
			if( testModel.getId().longValue() == id ) {
				ret = i;
			}
		}
		return ret;
	}

	/**
	 * The list grows while it is walked and size() is re-read on each pass, so appended submodels
	 * are scanned for their own submodels too. Only the latest version of each model is examined.
	 */
	private void buildModelsList(ArrayList modelList) throws ICCException {
		for( int i = 0; i < modelList.size(); i++ ) {
			IBizModel currentModel = (IBizModel)modelList.get(i);
			IBizVersion latestVersion = (IBizVersion)currentModel.getLatestVersion();
			ArrayList children = latestVersion.getItems();
		    for( int j = 0; j < children.size(); j++ ) {
			    IBizItem item = (IBizItem)children.get(j);
				// item types 5, 6 and 7 reference a subassembly model directly
				if( item.getItemType().intValue() == 5 ||
					item.getItemType().intValue() == 6 ||
					item.getItemType().intValue() == 7 ) 
				{
					// Items with no subassembly id are skipped, and an id already in the list is
					// not added again.
					if( item.getSubassemblyId() != null && getModelsListIndex(modelList, item.getSubassemblyId().longValue()) < 0 ) {
						IBizModel model = (IBizModel)OMWrapper.getObject(IBizModel.class, item.getSubassemblyId());
						modelList.add(model);
					}
				} else {
					// Other item types can name a submodel through this property. A loaded model
					// already in the list is not added again.
					IBizPropValue submodelProp = (IBizPropValue)item.getPropValue("CONFIG: SUBMODEL NAME");					
					if( submodelProp != null ) {
						String subModelName = submodelProp.getVal();
						if( subModelName != null ) {
							subModelName = FileNameUtil.decodeFileName(subModelName);
							// The decoded name is turned into dotted form before loading, e.g.
							// "a/b" becomes "a.b".
							subModelName = subModelName.replace("/", ".");
						    IBizModel theModel = (IBizModel)OMWrapper.getObject(IBizModel.class);
							// Only a successful load, meaning a non-negative result, is appended.
							if( theModel.load(subModelName) >= 0 && getModelsListIndex(modelList, theModel.getId().longValue()) < 0 ) {
								modelList.add(theModel);
							}
					    }
					}
				}
			}
		}
	}
	/**
	* Translates a model model to it's default serial format.
	* @param aModel the model to be translated
	* @throw ICCException if there ia a problem.
	*/
	public void translate(IBizModel model) throws ICCException, IOException {
		try {
			ArrayList modelList = new ArrayList();
			modelList.add(model);

			// Index 0 stays the requested model, and submodels follow in discovery order.
			buildModelsList(modelList);

			int i = 0;
			// Every model's XML path is stored and saved before any file is written.
			for( i = 0; i < modelList.size(); i++ ) {
				IBizModel currentModel = (IBizModel)modelList.get(i);
				currentModel.setXMLFilePath(getXMLFilePath(currentModel));
				currentModel.update();
			}

			i = 0;
			// Reverse order writes the models found last first and the requested model last.
			for( i = modelList.size() - 1; i >= 0; i-- ) {
				IBizModel currentModel = (IBizModel)modelList.get(i);
				// Clearing the writer and path makes performTranslation open a fresh file for this
				// model instead of reusing the closed one.
				mWriter = null;
		        mFilePath = null;
				performTranslation(currentModel);
			}
			
			if( m_configurator != null ) {
				for( i = 0; i < modelList.size(); i++ ) {
					IBizModel currentModel = (IBizModel)modelList.get(i);
					m_configurator.clear(currentModel.getXMLFilePath());
				}
			}
		} catch( IOException ioe ) {
			// Only IOException is logged here before being rethrown; ICCException passes through
			// unlogged.
			ioe.printStackTrace();
			log.error("Caught an error translating...", ioe); 
			throw ioe;
		}
	}

	/**
	* Translates a specified list of models
	* @param modelList the models to be translated
	* @param bcajb the parent translate all job that records all translated models
	* @throw ICCException if there ia a problem.
	*/
	public void translateSpecifiedModels(ArrayList modelList, BizCompileAllJobBean bcajb) throws ICCException, IOException {
		
			// Unlike translate, no submodels are gathered; only the given models are written. The
			// caller's list is changed by this method.
			int i = 0;
			for( i = 0; i < modelList.size(); i++ ) {
				IBizModel currentModel = (IBizModel)modelList.get(i);
				currentModel.setXMLFilePath(getXMLFilePath(currentModel));
				currentModel.update();
			}

			int j = 0;
			Long modelRecordKey = null;
			i = 0;
			// Walking backwards lets remove(i) drop the current entry without shifting the indexes
			// still to visit.
			for( i = modelList.size() - 1; i >= 0; i-- ) {
				IBizModel currentModel = (IBizModel)modelList.get(i);
				String memused = "";
				mWriter = null;
		        mFilePath = null;
		        // Counts every model attempted, including failures, and is recorded as the model
		        // count.
		        j++;
		        try {
					CycleDetection cycledetection = new CycleDetection();
					ArrayList errors = cycledetection.detectCycle(currentModel);
					// A model with cycles is recorded with status 6 and its cycles, then removed
					// without being translated.
					if( errors != null && errors.size() > 0 ) {
						if( bcajb != null ) {
							modelRecordKey = bcajb.addModelRecord(currentModel.getPath(), new Long(6), "Failed translating model: "+currentModel.getPath()+"."+currentModel.getName() );
							bcajb.addDetectedCycles(modelRecordKey, errors);
						}
						modelList.remove(i);
					}
					else {
			        	performTranslation(currentModel);
			        	//now need to remove model from arrayList, to reduce the memory
						modelList.remove(i);
			        	if( bcajb != null ) {
							// Recorded under the session locale plus the stored XML path, e.g.
							// "en_US/" followed by that path.
							bcajb.addModelRecord(SelnoliaAppEnv.getCurrentSession().getLocale().toString()+ "/"+currentModel.getXMLFilePath(), new Long(4), "Translated model: "+currentModel.getPath()+"."+currentModel.getName() );
							bcajb.setModelCount(new Long(j));
			    	        bcajb.update();
						}
		    	        
		    	        //for testing, to see the memory being used
		    	        memused = Memory.getCurrMemory();
					}
		        } catch( Exception e ) {					
		        	// ignore any error and continue translating remaining models
		        	e.printStackTrace();
		        	if( bcajb != null ) {
						modelRecordKey = bcajb.addModelRecord(currentModel.getPath(), new Long(5), "Failed translating model: "+currentModel.getPath()+"."+currentModel.getName() );
					}
		        }
			}

			// Translated and cycle-failed models were removed above, so only models whose
			// translation threw are cleared here.
			if( m_configurator != null ) {
				for( i = 0; i < modelList.size(); i++ ) {
					IBizModel currentModel = (IBizModel)modelList.get(i);
					m_configurator.clear(currentModel.getXMLFilePath());
				}
			}
	}

	/**
	 * Gives the directory path plus the encoded root item name, without the base path or an ".xml"
	 * suffix.
	 */
	private String getXMLFilePath(IBizModel model) throws ICCException {
		IBizItem rootItem = (IBizItem)model.getRootItem();
		String ret = calculateDirectoryPath(model);
		ret += FileNameUtil.encodeFileName(rootItem.getItemName());
		return ret;
	}

	/**
	 * Writes header, model XML and footer to one file, closes the writer on every path and returns
	 * the full file path. A new file is opened only while mWriter is null.
	 */
	private String performTranslation(IBizModel model) throws ICCException, IOException {
		
		log.info("Starting perform translation on "+model.getName());
		
		IBizItem rootItem = (IBizItem)model.getRootItem();	
	
		if (getUpdateCategory()) {
			ProductCategoryBindingHelper pcb = 
				new ProductCategoryBindingHelper();
			if( pcb.isBindingEnabled()) {
				pcb.expandProductCategoryBindings(rootItem.getId());
			}
		}

//		create a new folder every model
		if( mWriter == null ) {
			if( mFilePath == null ) {
				mFilePath = Translator.TRANSLATE_DEFAULT_FILE_PATH;
			}
			// mXMLFilePath takes the same form that getXMLFilePath(model) produces.
			mXMLFilePath = mFilePath = calculateDirectoryPath(model);
			mXMLFilePath += FileNameUtil.encodeFileName(rootItem.getItemName());
			log.debug("actually creating file");
			mFilePath = setUpFilePath(mFilePath, rootItem.getItemName());
			mWriter = getWriter(mFilePath);
			if( mWriter == null ) {
				throw new IOException("Could not open writer for " + mFilePath);
			}
		}
		if( log.isDebugEnabled() ) {
			log.debug("Start real writing to " + mFilePath);
		}
		try {
			StringBuffer outBuffer = new StringBuffer();
			// Constructors set the header to an XML declaration; setHeader(null) suppresses it.
			if( mHeader != null ) {
				log.debug("About to write header");
				mWriter.write(mHeader);
				log.debug("Wrote the header");
			}
			log.debug("Model to XML");
			
			model.toXML(outBuffer, 0, m_locale);
			log.debug("Write out XML buffer");
			mWriter.write(outBuffer.toString());
			if( mFooter != null ) {
				mWriter.write(mFooter);
			}
			mWriter.close();
			if( m_configurator != null ) {
				m_configurator.clear(mFilePath);
			}
		} catch( IOException e ) {
			mWriter.close();
			throw e;
		} catch( ICCException i ) {
			mWriter.close();
			throw i;
		} catch( Exception x ) {
			mWriter.close();
			// Any other exception is wrapped so callers only see IOException or ICCException.
			throw (new ICCException(x));
		}
		return mFilePath;
	}

	//============================================
	public static void main(String[] args) {
	}
	
	//=============================================
	protected FileChangedWriter getWriter(String aFileName) {
		
		// Both a null name and a failed open give a null writer.
		if (aFileName == null) {
			return null;
		}
		
		FileChangedWriter writer = null;
		
		try {
			writer = new FileChangedWriter(aFileName, this.getCharacterEncoding());
		} catch (IOException e) {
			log.error("Could not open " + aFileName, e);
			return null;
		}
		
		return writer;
	}
	
	protected String getCharacterEncoding() {
		return SelnoliaI18N.getSelnoliaEncoding();
	}
	
	//=============================================
	protected String calculateDirectoryPath(IBizModel aModel) throws ICCException {
		StringBuffer sb = new StringBuffer();
		// Walks up the parent groups, prepending each encoded name, and stops at the group whose
		// parent id is null or -1. That top group's name is left out. For groups Top(-1) > A > B
		// and a model in B, the result is "A/B/".
		for(IBizModelGroup mg = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class, aModel.getParentId()); mg.getParentId() != null && mg.getParentId().longValue() != -1; mg = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class, mg.getParentId())) {
			sb.insert(0, FileNameUtil.encodeFileName(mg.getName()) + "/");
		}
		
		// Prefix with the storefront catalog organization code.
		String orgCode = null;
		 
		StoreFrontCatalogOrg sfCatOrg = new StoreFrontCatalogOrg();
		orgCode = sfCatOrg.getStoreFrontCatalogOrgCode();	
		
		// The organization code goes first, e.g. "ORG/A/B/". The result always ends in "/", so a
		// file name can be appended directly.
		sb.insert(0, FileNameUtil.encodeFileName(orgCode) + "/");
		
		return sb.toString();
	}
	
	
	//===============================================
	protected String setUpFilePath(String aPath, String aFileName) 
									throws ICCException {
		log.debug("setupfilepath");
		
		String path = getBasePath() + "/" + aPath;
		
		File dir = new File(path);
		
		// Creates any missing directories before the writer opens the file.
		dir.mkdirs();
		
		// For example, base "/data", path "ORG/A/" and item "X" give "/data/ORG/A/X.xml".
		String fileName = path + FileNameUtil.encodeFileName(aFileName) + ".xml";
		
		return fileName;		
	}	

	//===========================================================
	
	public String getBasePath() {
		return mBasePath;
	}
	
	//===========================================================
	
	public void setBasePath(String aPath) {
		mBasePath = aPath;
	}
	//===========================================================

	public String getXMLFilePath() {
		return mXMLFilePath;
	}


	//============================================	
	protected String mBasePath = Translator.TRANSLATE_DEFAULT_FILE_PATH;
	protected String mFilePath = null;
	protected String mXMLFilePath = null;
	protected FileChangedWriter mWriter = null;

	protected String mHeader = null;
	protected String mFooter = null;
	protected boolean mUpdateCategory = false;	// indicate whether perform 
									// <_categoryBind> tag expansion

	protected String m_locale = null;
	
	protected IConfigurator m_configurator = null;
}

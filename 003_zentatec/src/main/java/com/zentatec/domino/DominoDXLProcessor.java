package com.zentatec.domino;

import java.util.Vector;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.DxlExporter;
import lotus.domino.DxlImporter;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Session;

/**
 * Holds DXL exporter and importer options and applies them to a new DxlExporter and DxlImporter on
 * every process call. The export and import logs belong to the instance, and each call overwrites
 * them.
 */
public class DominoDXLProcessor {
  
  private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoDXLProcessor");

  /**
   * Creates a processor that uses the given session for its import and export operations.
   * 
   * @param session session to use for import/export operations
   */
  public DominoDXLProcessor( Session session ) {
    this.session = session;
  }

  private Session session;

  /**
   * Applied to both the exporter and the importer.
   */
  private boolean exitOnFirstFatalError = true;

  /**
   * Specifies what action to take when a fatal error occurs during import or export. A fatal 
   * error during export means that the <code>DxlExporter</code> could not export the intended object. 
   * A fatal error during import means that the <code>DxlImporter</code> could not import or process 
   * some or all of the input.
   * 
   * @param exitOnFirstFatalError A boolean to determine the behavior of the exporter/importer 
   * when a fatal error occurs.
   * True means stop on the first fatal error. 
   * default value = true.
   */
  public void setExitOnFirstFatalError( boolean exitOnFirstFatalError ) {
    this.exitOnFirstFatalError = exitOnFirstFatalError;
  }

  public boolean getExitOnFirstFatalError() {
    return exitOnFirstFatalError;
  }

  /**
   * Applied to both the exporter and the importer, but only when it is not null.
   */
  private String logComment;

  /**
   * Sets the log comment. The log comment will be attached to any messages which are logged.
   * 
   * @param logComment A string containing text to use as a prefix for all messages logged.
   * default value = null.
   */
  public void setLogComment( String logComment ) {
    this.logComment = logComment;
  }

  public String getLogComment() {
    return logComment;
  }

  private String attachmentOmittedText;

  /**
   * Sets the text that is output when a file attachment is omitted from the export.
   * 
   * @param attachmentOmittedText A string containing the text or HTML markup which is placed
   * in the output stream to indicate that a file attachment was omitted.
   * default value = null
   */
  public void setAttachmentOmittedText( String attachmentOmittedText ) {
    this.attachmentOmittedText = attachmentOmittedText;
  }

  public String getAttachmentOmittedText() {
    return attachmentOmittedText;
  }

  private boolean convertNotesBitmapsToGIF = false;

  /**
   * Sets whether Notes bitmaps are converted to GIF on export.
   * 
   * @param convertNotesBitmapsToGIF True to convert Notes bitmaps to GIF. 
   * default value = false.
   */
  public void setConvertNotesBitmapsToGIF( boolean convertNotesBitmapsToGIF ) {
    this.convertNotesBitmapsToGIF = convertNotesBitmapsToGIF;
  }

  public boolean getConvertNotesBitmapsToGIF() {
    return convertNotesBitmapsToGIF;
  }

  private String doctypeSYSTEM;

  /**
   * Sets the SYSTEM identifier of the DOCTYPE declaration in the exported DXL.
   * 
   * @param doctypeSYSTEM The system identifier to use. If null, the exporter's own setting is kept.
   * default value = null.
   */
  public void setDoctypeSYSTEM( String doctypeSYSTEM ) {
    this.doctypeSYSTEM = doctypeSYSTEM;
  }

  public String getDoctypeSYSTEM() {
    return doctypeSYSTEM;
  }

  private boolean forceNoteFormat = false;

  /**
   * Sets whether rich text and MIME data are exported as native Notes objects.
   * 
   * @param forceNoteFormat A boolean that determines whether or not the data is written in 
   * Domino native object format.
   * The default value is False.
   */
  public void setForceNoteFormat( boolean forceNoteFormat ) {
    this.forceNoteFormat = forceNoteFormat;
  }

  public boolean getForceNoteFormat() {
    return forceNoteFormat;
  }

  /**
   * This value and the other int options are passed to the exporter or importer unchanged; this
   * class does not check them.
   */
  private int MIMEOption = 1;

  /**
   * Sets how MIME data is exported. 
   * 
   * @param MIMEOption One of the exporter's MIME option constants.
   * default value = 1.
   */
  public void setMIMEOption( int MIMEOption ) {
    this.MIMEOption = MIMEOption;
  }

  public int getMIMEOption() {
    return MIMEOption;
  }

  private String oLEObjectOmittedText;

  /**
   * Sets the text that is output when an OLE object is omitted from the output stream. 
   * 
   * @param oLEObjectOmittedText A string containing the text or HTML markup which is placed in the 
   * output stream to indicate that an OLE object was omitted.
   * default value = null.
   */
  public void setOLEObjectOmittedText( String oLEObjectOmittedText ) {
    this.oLEObjectOmittedText = oLEObjectOmittedText;
  }

  public String getOLEObjectOmittedText() {
    return oLEObjectOmittedText;
  }

  private Vector omitItemNames;

  /**
   * Sets the names of items to omit from export.
   * 
   * @param omitItemNames A Vector of strings containing the names of item elements that 
   * should be omitted from the output stream.
   * default value = null.
   */
  public void setOmitItemNames( Vector omitItemNames ) {
    this.omitItemNames = omitItemNames;
  }

  public Vector getOmitItemNames() {
    return omitItemNames;
  }

  private boolean omitMiscFileObjects = false;

  /**
   * Sets whether to omit miscellaneous file objects from export. A miscellaneous file object is a file 
   * attached to a non-rich-text field.
   * 
   * @param omitMiscFileObjects A boolean to determine whether or not to omit miscellaneous 
   * file objects.
   * True means omit miscellaneous file objects.
   * Default value = false. 
   */
  public void setOmitMiscFileObjects( boolean omitMiscFileObjects ) {
    this.omitMiscFileObjects = omitMiscFileObjects;
  }

  public boolean getOmitMiscFileObjects() {
    return omitMiscFileObjects;
  }

  private boolean omitOLEObjects = false;

  /**
   * Sets whether to omit OLE objects from export.
   * 
   * @param omitOLEObjects A boolean to determine whether or not to omit 
   * OLE objects.
   * True means omit OLE objects.
   * Default value = false.
   */
  public void setOmitOLEObjects( boolean omitOLEObjects ) {
    this.omitOLEObjects = omitOLEObjects;
  }

  public boolean getOmitOLEObjects() {
    return omitOLEObjects;
  }

  private boolean omitRichtextAttachments = false;

  /**
   * Sets whether to omit rich text file attachments from export.
   * 
   * @param omitRichtextAttachments A boolean to determine whether or not to omit
   * rich text file attachments.
   * True means omit rich text file attachments.
   * default value = false.
   */
  public void setOmitRichtextAttachments( boolean omitRichtextAttachments ) {
    this.omitRichtextAttachments = omitRichtextAttachments;
  }

  public boolean getOmitRichtextAttachments() {
    return omitRichtextAttachments;
  }

  private boolean omitRichtextPictures = false;

  /**
   * Sets whether to omit pictures from the export.
   * 
   * @param omitRichtextPictures A boolean to determine the omission of rich text pictures. 
   * Omits all picture data from rich text fields when set to true.
   * Default value = false.
   */
  public void setOmitRichtextPictures( boolean omitRichtextPictures ) {
    this.omitRichtextPictures = omitRichtextPictures;
  }

  public boolean getOmitRichtextPictures() {
    return omitRichtextPictures;
  }

  private boolean outputDOCTYPE = true;

  /**
   * Sets whether to output a DOCTYPE declaration.
   * 
   * @param outputDOCTYPE A boolean to determine whether or not to omit a DOCTYPE declaration. 
   * True means do not omit a DOCTYPE declaration. 
   * default value = true.
   */
  public void setOutputDOCTYPE( boolean outputDOCTYPE ) {
    this.outputDOCTYPE = outputDOCTYPE;
  }

  public boolean getOutputDOCTYPE() {
    return outputDOCTYPE;
  }

  private String pictureOmittedText;

  /**
   * Sets the text that is output when a picture is omitted from the export.
   * 
   * @param pictureOmittedText An empty string, or a string containing the text or HTML markup 
   * which is placed in the output stream in place of the omitted picture.
   * default value = null.
   */
  public void setPictureOmittedText( String pictureOmittedText ) {
    this.pictureOmittedText = pictureOmittedText;
  }

  public String getPictureOmittedText() {
    return pictureOmittedText;
  }

  private Vector restrictToItemNames;

  /**
   * Sets the names of items to be exported.
   * 
   * @param restrictToItemNames A Vector of strings with the names of items that can be included in the 
   * output stream (all other items will be omitted).
   * default value = null.
   */
  public void setRestrictToItemNames( Vector restrictToItemNames ) {
    this.restrictToItemNames = restrictToItemNames;
  }

  public Vector getRestrictToItemNames() {
    return restrictToItemNames;
  }

  private int richTextOption = 0;

  /**
   * Controls the conversion of rich text fields.
   * 
   * @param richTextOption One of the exporter's rich text option constants.
   * default value = 0.
   */
  public void setRichTextOption( int richTextOption ) {
    this.richTextOption = richTextOption;
  }

  public int getRichTextOption() {
    return richTextOption;
  }

  private boolean uncompressAttachments = true;

  /**
   * Sets whether to uncompress attachments.
   * 
   * @param uncompressAttachments A boolean to determine whether or not to uncompress attachments. 
   * True means uncompress attachments.
   * default value = true.
   */
  public void setUncompressAttachments( boolean uncompressAttachments ) {
    this.uncompressAttachments = uncompressAttachments;
  }

  public boolean getUncompressAttachments() {
    return uncompressAttachments;
  }

  /**
   * Starts empty so that getExportLog never returns null before the first export.
   */
  private String exportLog = "";

  /**
   * Returns a log containing information from an export operation.
   * 
   * @return export log
   */
  public String getExportLog() {
    return exportLog;
  }

  private int aclImportOption = 1;

  /**
   * Specify how to handle an incoming ACL.
   * 
   * @param aclImportOption One of the importer's ACL import option constants.
   * default value = 1.
   */
  public void setAclImportOption( int aclImportOption ) {
    this.aclImportOption = aclImportOption;
  }

  public int getAclImportOption() {
    return aclImportOption;
  }

  private boolean compileLotusScript = true;

  /**
   * Compiles script-containing elements as part of importing or updating.
   * 
   * @param compileLotusScript A boolean to determine whether or not to compile LotusScript elements. 
   * True to compile the LotusScript elements.
   * default value = true.
   */
  public void setCompileLotusScript( boolean compileLotusScript ) {
    this.compileLotusScript = compileLotusScript;
  }

  public boolean getCompileLotusScript() {
    return compileLotusScript;
  }

  private boolean createFTIndex = false;

  /**
   * Create full text index after importing elements.
   * 
   * @param createFTIndex A boolean to determine whether or not to create the full text index on 
   * the destination database after importing or updating specified database elements. 
   * True means create the index.
   * default value = false.
   */
  public void setCreateFTIndex( boolean createFTIndex ) {
    this.createFTIndex = createFTIndex;
  }

  public boolean getCreateFTIndex() {
    return createFTIndex;
  }

  private int designImportOption = 1;

  /**
   * Sets how the design elements of the incoming DXL are imported.
   * 
   * @param designImportOption One of the importer's import option constants.
   * default value = 1.
   */
  public void setDesignImportOption( int designImportOption ) {
    this.designImportOption = designImportOption;
  }

  public int getDesignImportOption() {
    return designImportOption;
  }

  private int documentImportOption = 2;

  /**
   * Sets how the documents of the incoming DXL are imported.
   * 
   * @param documentImportOption One of the importer's import option constants.
   * default value = 2.
   */
  public void setDocumentImportOption( int documentImportOption ) {
    this.documentImportOption = documentImportOption;
  }

  public int getDocumentImportOption() {
    return documentImportOption;
  }

  private int inputValidationOption = 2;

  /**
   * Specify whether input is validated against a DTD.
   * 
   * @param inputValidationOption One of the importer's input validation option constants.
   * default value = 2.
   */
  public void setInputValidationOption( int inputValidationOption ) {
    this.inputValidationOption = inputValidationOption;
  }

  public int getInputValidationOption() {
    return inputValidationOption;
  }

  private boolean replaceDbProperties = false;

  /**
   * Replaces database properties when updating an existing database. 
   * 
   * @param replaceDbProperties A boolean to determine whether or not to replace the destination database's properties. 
   * True, replaces the destination database's properties. 
   * default value = false.
   */
  public void setReplaceDbProperties( boolean replaceDbProperties ) {
    this.replaceDbProperties = replaceDbProperties;
  }

  public boolean getReplaceDbProperties() {
    return replaceDbProperties;
  }

  private boolean replicaRequiredForReplaceOrUpdate = true;

  /**
   * Specify whether a replica is necessary for replacing or updating a database.
   * 
   * @param replicaRequiredForReplaceOrUpdate A boolean to determine whether or not a replica is required before 
   * a database is considered for replacement by or to receive an update from a DXL input document.
   * True means a replica is required.
   * default value = true.
   */
  public void setReplicaRequiredForReplaceOrUpdate( boolean replicaRequiredForReplaceOrUpdate ) {
    this.replicaRequiredForReplaceOrUpdate = replicaRequiredForReplaceOrUpdate;
  }

  public boolean getReplicaRequiredForReplaceOrUpdate() {
    return replicaRequiredForReplaceOrUpdate;
  }

  private int unknownTokenLogOption = 4;

  /**
   * Specify how to handle unrecognized tokens in the input stream. 
   * 
   * @param unknownTokenLogOption One of the importer's log option constants.
   * default value = 4.
   */
  public void setUnknownTokenLogOption( int unknownTokenLogOption ) {
    this.unknownTokenLogOption = unknownTokenLogOption;
  }

  public int getUnknownTokenLogOption() {
    return unknownTokenLogOption;
  }

  /**
   * Starts empty so that getImportLog never returns null before the first import. An export-only
   * call leaves it as it was.
   */
  private String importLog = "";

  public String getImportLog() {
    return importLog;
  }
  
  /**
   * Exports the given object to DXL and imports the result into the target Domino database.  
   * 
   * @param  toExport Object to export. Allowable object types include Database, Document, 
   * DocumentCollection, NoteCollection
   * @param  target Database to import into; if null, nothing is imported
   * @return Vector of string NoteIDs representing Notes objects just loaded into the target Database
   * @throws NotesException
   */
  public Vector process(Object toExport, Database target) throws NotesException {
    
    // Every early exit returns this vector empty, so a caller cannot tell a skipped import from an
    // import of zero notes without checking the logs.
    Vector resultNoteIDs = new Vector();
    DxlExporter dxlExporter = createDxlExporter();
    String dxl = null;
    
    try {
      // The checks run in order and the first match wins. A null toExport matches none of them and
      // ends up in the else branch.
      if (toExport instanceof Database) {
        dxl = dxlExporter.exportDxl((Database) toExport);
      } else if (toExport instanceof Document) {
        dxl = dxlExporter.exportDxl((Document) toExport);
      } else if (toExport instanceof DocumentCollection) {
        dxl = dxlExporter.exportDxl((DocumentCollection) toExport);
      } else if (toExport instanceof NoteCollection) {
        dxl = dxlExporter.exportDxl((NoteCollection) toExport);
      } else {
        // An unsupported type is reported through the export log, not by an exception. The import
        // log keeps its previous value.
        exportLog = "Given object is not exportable: " + toExport;
        return resultNoteIDs;
      }
    } catch (NotesException e) {
      // The exporter log is captured before rethrowing so the cause of the failure can be read
      // through getExportLog.
      exportLog = dxlExporter.getLog();
      throw e;
    }
    
    exportLog = dxlExporter.getLog();
    // The hook may replace the DXL. If it returns null, nothing is imported.
    Object object = processDXL(dxl);
    
    // A null target makes this an export-only call. The DXL is produced and logged but not
    // imported.
    if (object == null || target == null) {
      return resultNoteIDs;
    }
    
    // The importer is created only after the export has succeeded and an import is going to
    // happen.
    DxlImporter dxlImporter = createDxlImporter();
    
    try {
      if (object instanceof RichTextItem) {
        dxlImporter.importDxl((RichTextItem) object, target);
        importLog = dxlImporter.getLog();
      } else if (object instanceof String) {
        dxlImporter.importDxl((String) object, target);
        importLog = dxlImporter.getLog();
      } else {
        // Anything other than a RichTextItem or a String from processDXL is reported through the
        // import log and returns no IDs.
        importLog = "Given object is not importable: " + object;
        return resultNoteIDs;
      }
    } catch (NotesException e) {
      // The importer log is captured before rethrowing so the cause of the failure can be read
      // through getImportLog.
      importLog = dxlImporter.getLog();
      throw e;
    }

    importLog = dxlImporter.getLog();
    // The imported count sets the most IDs that will be collected.
    int noteCount = dxlImporter.getImportedNoteCount();
    
    String noteID = null;
    for (int i=0; i<noteCount; i++) {
      
      // IDs are chained: the first one comes from getFirstImportedNoteID and each later one from
      // the ID before it. For a count of 3 the calls are first, next(first), next(second).
      noteID = noteID == null ? dxlImporter.getFirstImportedNoteID() : dxlImporter.getNextImportedNoteID(noteID);
      // If the importer runs out of IDs before the count is reached, the IDs gathered so far are
      // returned.
      if (noteID == null) {
        return resultNoteIDs;
      }
      resultNoteIDs.add(noteID);
    }
    
    return resultNoteIDs;
  }
  
  /**
   * Override this method to handle DXL data prior to its being imported into target Domino database. This default 
   * implementation will simply return the incoming parameter. 
   * 
   * @param   dxl DXL data representing the Domino object given for processing
   * @return  an RichTextItem or String to be consumed by the importer
   * @throws  NotesException
   */
  protected Object processDXL(String dxl) throws NotesException {
    // The default passes the exported DXL to the importer unchanged.
    return dxl;
  }

  /**
   * Null String and Vector options are skipped so the exporter keeps its own defaults. Boolean and
   * int options are always applied, so the field defaults here replace the exporter's.
   */
  private DxlExporter createDxlExporter() throws NotesException {
    
    DxlExporter dxlExporter = session.createDxlExporter();
        
    // exporter options
    dxlExporter.setExitOnFirstFatalError(exitOnFirstFatalError);
    if (logComment != null) dxlExporter.setLogComment(logComment);
    dxlExporter.setConvertNotesBitmapsToGIF(convertNotesBitmapsToGIF);
    if (doctypeSYSTEM != null) dxlExporter.setDoctypeSYSTEM(doctypeSYSTEM);
    dxlExporter.setForceNoteFormat(forceNoteFormat);
    dxlExporter.setOutputDOCTYPE(outputDOCTYPE);
    if (attachmentOmittedText != null) dxlExporter.setAttachmentOmittedText(attachmentOmittedText);
    dxlExporter.setMIMEOption(MIMEOption);
    if (oLEObjectOmittedText != null) dxlExporter.setOLEObjectOmittedText(oLEObjectOmittedText);
    if (omitItemNames != null) dxlExporter.setOmitItemNames(omitItemNames);
    dxlExporter.setOmitMiscFileObjects(omitMiscFileObjects);
    dxlExporter.setOmitOLEObjects(omitOLEObjects);
    dxlExporter.setOmitRichtextAttachments(omitRichtextAttachments);
    dxlExporter.setOmitRichtextPictures(omitRichtextPictures);
    if (pictureOmittedText != null) dxlExporter.setPictureOmittedText(pictureOmittedText);
    if (restrictToItemNames != null) dxlExporter.setRestrictToItemNames(restrictToItemNames);
    dxlExporter.setRichTextOption(richTextOption);
    dxlExporter.setUncompressAttachments(uncompressAttachments);
    
    return dxlExporter;
  }
  
  /**
   * Only logComment is conditional here. Every other importer option is always set from this
   * object's fields.
   */
  private DxlImporter createDxlImporter() throws NotesException {
    
    DxlImporter dxlImporter = session.createDxlImporter();
    
    // importer options
    dxlImporter.setExitOnFirstFatalError(exitOnFirstFatalError);
    if (logComment != null) dxlImporter.setLogComment(logComment);
    dxlImporter.setAclImportOption(aclImportOption);
    dxlImporter.setCreateFTIndex(createFTIndex);
    dxlImporter.setDesignImportOption(designImportOption);
    dxlImporter.setDocumentImportOption(documentImportOption);
    dxlImporter.setInputValidationOption(inputValidationOption);
    dxlImporter.setReplaceDbProperties(replaceDbProperties);
    dxlImporter.setReplicaRequiredForReplaceOrUpdate(replicaRequiredForReplaceOrUpdate);
    dxlImporter.setUnknownTokenLogOption(unknownTokenLogOption);
    dxlImporter.setCompileLotusScript(compileLotusScript);
    
    return dxlImporter;
  }

}

/*
 * Session-scoped Seam backing bean for a mailbox list view. It holds the chosen folder, the filter
 * values, the sort column and direction, the page size and the received-date interval. The inner
 * PagedMessagesModel turns these into like and equals filter maps and asks MailboxService for one
 * page at a time. Filter and paging setters raise a dirty flag, and getMessageList rebuilds the
 * model only when that flag is set. Single-message actions export, print or delete through the
 * service, stream generated files into the HTTP response, move the message to DELETED with a state
 * and fire an event on the registered push listener.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.page.DataPage;
import ch.admin.smclient.service.CsvRenderer;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.session.SmClientIdentity;
import ch.admin.smclient.util.MimeTypeUtil;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.web.PagedListDataModel;

import eu.medsea.mimeutil.MimeUtil2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.model.DataModel;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpServletResponse;

import org.ajax4jsf.event.PushEventListener;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

/**
 * Fasade for Message Model
 *
 */
@Name("mailboxListMessagesBean")
@Scope(ScopeType.SESSION)
public class MailboxListMessagesBean {

    @Logger
    private Log log;
    /**
     * No code here assigns it; getMailboxService passes it with the service class to
     * ServicesUtil.getComponent, and every service call in the bean goes through that method.
     */
    private MailboxService mailboxService;
    @In(create = true)
    FacesMessages facesMessages;
    // filter
    private String filterSubjectValue;
    private String filterSenderIdValue;
    private String filterRecipientIdValue;
    private String filterMsgType;
    private String filterMessageIdValue; // SEDEX MESSAGE ID value   
    /**
     * Null means no read-state filter; setCurrentFolder sets false for INBOX_UNREAD and true for
     * INBOX_READ, and fetchPage adds a messageRead equals filter only when it is non-null.
     */
    private Boolean filterMessageRead;
    /**
     * Only the string "1", set by setCurrentFolder for INBOX_IMPORTANT, adds a messagePriority
     * filter. It starts as "" rather than null because fetchPage calls equalsIgnoreCase on it.
     */
    private String filterImportant = "";
    //order by
    private String orderBy = "receivedDate";
    /**
     * Starts false, so the first listing is by receivedDate, newest first.
     */
    private boolean isAccending = false;
    private MailboxFolder currentFolder = MailboxFolder.INBOX;
    /**
     * addListener replaces it. After moving a message, exportCsvMessage and printSingleMessage
     * fire an EventObject on it while holding its lock.
     */
    private PushEventListener listener = event -> { }; // until a push component registers itself
    @In
    User user;
    /**
     * Starts true so the first getMessageList call builds the model.
     */
    private boolean dirty = true;
    //list
    private DataModel messageList;
    /**
     * Last listing from getFileMessageList; isBoxEmpty consults it only for the FAILED_TO_RECEIVE
     * folder.
     */
    private Collection<File> fileMessageList;
    /**
     * Only stored and returned; changing it does not mark the model dirty.
     */
    private int pageIndex = 1;
    private int rowsPerPage = 10;
    /**
     * The "All" entry is a page size of 10000, not an unbounded one, so a folder with more rows
     * than that still spans pages.
     */
    private SelectItem[] rowsPerPageValues = {
        new SelectItem(10, "10"),
        new SelectItem(20, "20"),
        new SelectItem(30, "30"),
        new SelectItem(10000, "All")
    };
    private FiledsHelper.DateInterval receivedAgo = FiledsHelper.DateInterval.ALL;
    /**
     * Labels are resolved from the Seam resource bundle once, when the bean is constructed, not on
     * each render.
     */
    private SelectItem[] receivedAgoValues = new SelectItem[]{
        new SelectItem(FiledsHelper.DateInterval.ALL, SeamResourceBundle.getBundle().getString("listmsgs.select.all")),
        new SelectItem(FiledsHelper.DateInterval.DAY, SeamResourceBundle.getBundle().getString("listmsgs.select.day")),
        new SelectItem(FiledsHelper.DateInterval.WEEK, SeamResourceBundle.getBundle().getString("listmsgs.select.week")),
        new SelectItem(FiledsHelper.DateInterval.WEEK2, SeamResourceBundle.getBundle().getString("listmsgs.select.2weeks")),
        new SelectItem(FiledsHelper.DateInterval.MONTH, SeamResourceBundle.getBundle().getString("listmsgs.select.month")),
        new SelectItem(FiledsHelper.DateInterval.YEAR, SeamResourceBundle.getBundle().getString("listmsgs.select.year"))
    };

    /**
     * Create Last Modified Date filter for given interval
     * @param interval
     * @return
     */
    public static Date getBackTime(final FiledsHelper.DateInterval interval) {
        // Counts back from the current moment. For example, WEEK2 at noon on the 15th gives noon
        // on the 1st of the same month, and MONTH at noon on 31 March gives noon on the last day
        // of February.
        Calendar cal = GregorianCalendar.getInstance();
        switch (interval) {
            case DAY:
                cal.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case WEEK:
                cal.add(Calendar.WEEK_OF_YEAR, -1);
                break;
            case WEEK2:
                cal.add(Calendar.WEEK_OF_YEAR, -2);
                break;
            case MONTH:
                cal.add(Calendar.MONTH, -1);
                break;
            case YEAR:
                cal.add(Calendar.YEAR, -1);
                break;
            case ALL:
            default:
                // ALL and any other value go back 100 years, so callers always get a date and the
                // interval effectively filters nothing.
                cal.add(Calendar.YEAR, -100);
                break;
        }
        return cal.getTime();
    }

    public Collection<File> getFileMessageList() {
        MailboxService service = getMailboxService();
        // The domain is looked up by name and used only to find the directory checked below.
        Domain domain = ServicesUtil.getComponent(DomainRepository.class).findByName(DomainParameters.ELM.getName());
        File directory = service.getDirLocation(user.getMandantSedexId(), currentFolder.getLocationKey(), domain);
        // check if directory exists
        if (directory == null
                || !directory.exists()) {
            // A missing directory is only logged and reported as a faces message; the listing in
            // the next step runs anyway.
            log.error("Directory {0} ({1}) does not exist for mandant {2}.", new Object[]{directory, currentFolder.getLocationKey(), user.getMandantSedexId()});
            facesMessages.addFromResourceBundle("error.listmsg.read.directory", new Object[]{directory, currentFolder.getLocationKey()});
        }        
        Collection<File> listFiles = service.getFileMessageList(currentFolder, user.getMandantSedexId());
        // Kept so that isBoxEmpty can tell whether the FAILED_TO_RECEIVE listing has entries.
        fileMessageList = listFiles;
        return fileMessageList;
    }

    /**
     *
     * @param current
     * @return true if the file was modified within the selected interval
     */
    public boolean filterLastModified(final Object current) {
        // The argument must be a File, or the cast throws. The comparison is strict: with DAY, a
        // file last modified 25 hours ago returns false.
        File currentFile = (File) current;
        Date backTime = getBackTime(receivedAgo);
        return currentFile.lastModified() > backTime.getTime();
    }

    public DataModel getMessageList() {
        // The new model captures rowsPerPage and user at build time. fetchPage reads filters, sort
        // order and interval from this bean on every fetch.
        if (dirty) {
            messageList = new PagedMessagesModel(getMailboxService(), this.rowsPerPage, user);
            dirty = false;
        }
        return messageList;
    }

    public void orderByColumn(String byColumn) {
        // Clicking the current sort column flips the direction, and a new column always starts
        // ascending. From receivedDate descending, clicking receivedDate gives ascending, and
        // clicking subject gives subject ascending.
        if (byColumn.equals(orderBy)) {
            isAccending = !isAccending;
        } else {
            orderBy = byColumn;
            isAccending = true;
        }
        dirty = true;
    }

    public String exportMessage(Message msg) {
        log.debug("Exporting messageId {1} (id: {0}", new Object[]{msg.getId(), msg.getMessageId()});
        try {
            getMailboxService().exportMessage(msg, user.getDefaultLanguage(), true);
        } catch (SmClientApplicationException e) {
            // An exception that carries a bundle key shows that localized message with the message
            // subject. Without a key, the generic export error is shown.
            if (e.getBundleKey() != null) {
                log.warn("w-0201 | Can't export message {1} (id: {0})", e,
                        new Object[]{msg.getId(), msg.getMessageId()});
                facesMessages.addFromResourceBundle(e.getBundleKey(), new Object[]{msg.getSubject()});
            } else {
                logException("error.listmsg.export", msg, e);
            }
        } catch (Exception ex) {
            logException("error.listmsg.export", msg, ex);
        }
        // The same outcome is returned on success and on failure.
        return "delete_msg";
    }

    /**
     * Render the message as CSV, send it to the browser and mark it as exported.
     * @param msg
     * @return deletion form
     */
    public String exportCsvMessage(Message msg) {
        log.debug("Export message as CSV {1} (id: {0})", new Object[]{msg.getId(), msg.getMessageId()});
        // Declared outside the try so the finally block can remove the generated files.
        File renderedCsv = null;
        BufferedInputStream bio = null;
        try {
            renderedCsv = getMailboxService().generateCsv(msg, user.getDefaultLanguage());
            // generateCsv may return a directory. Several CSV files in it are merged into
            // csvmessage.csv, and a single one is sent as is. With none, CollectionUtils.get
            // throws, and the generic export error is shown.
            if (renderedCsv.isDirectory()) {
                final Collection<File> csvs = FileUtils.listFiles(renderedCsv, new String[]{"csv"}, false);
                if (csvs.size() > 1) {
                    renderedCsv = CsvRenderer.mergeFiles(renderedCsv, "csvmessage.csv", csvs);
                } else {
                    renderedCsv = (File) CollectionUtils.get(csvs, 0);
                }
            }
            // The response is written before the move, so a failure while streaming leaves the
            // message in its folder.
            bio = downloadFileToBrowser(renderedCsv);
            // Exporting moves the message to DELETED, tagged with the EXPORT state, rather than
            // removing it.
            getMailboxService().moveMessage(msg, MailboxFolder.DELETED, Message.MessageState.EXPORT);
            synchronized (listener) {
                listener.onEvent(new EventObject(this));
            }
        } catch (SmClientApplicationException e) {
            log.warn("w-0205 | Can't export message as Csv {0}", e, new Object[]{msg.getMessageId()});
            if (e.getBundleKey() != null) {
                facesMessages.addFromResourceBundle(e.getBundleKey(), new Object[]{msg.getSubject()});
            } else {
                logException("error.listmsg.export", msg, e);
            }
        } catch (Exception ex) {
            logException("error.listmsg.export", msg, ex);
        } finally {
            // Closes the stream and then removes the parent folder of the rendered file, together
            // with the file. Any failure here, including when no file was generated, is only
            // logged as a warning.
            IOUtils.closeQuietly(bio);
            try {
                log.debug("Delete temp file: {0}", new Object[]{renderedCsv.getParent()});
                FileUtils.forceDelete(renderedCsv.getParentFile());
            } catch (Exception ex) {
                log.warn("w-0206 | Problem deleting file", ex);
            }
        }
        return "delete_msg";
    }

    public String deleteMessage(Message msg) {
        // The message id is passed as a parameter, but the text has no placeholder for it.
        log.debug("Loading message for delete", new Object[]{msg.getMessageId()});
        try {
            // Deleting is a move to DELETED with the DELETE state. Any exception, for example when
            // the message was already moved, becomes the generic delete error, and the outcome is
            // unchanged.
            getMailboxService().moveMessage(msg, MailboxFolder.DELETED, Message.MessageState.DELETE);
        } catch (Exception ex) {
            log.warn("w-0213 |Unable to delete message {0} may be already was deleted by another user", new Object[]{msg.getMessageId()});
            log.debug("w-0213 |Unable to delete message {0} may be already was deleted by another user", ex, new Object[]{msg.getMessageId()});
            facesMessages.addFromResourceBundle("error.listmsg.delete", new Object[0]);
        }
        return "delete_msg";
    }

    /**
     * Generate PDF and print it then mark as deleted.
     * @param msg
     * @return deletion form
     */
    public String printSingleMessage(Message msg) {
        log.debug("Printing message {1} (id: {0})", new Object[]{msg.getId(), msg.getMessageId()});
        File renderedPdf = null;
        BufferedInputStream bio = null;
        try {
            // PDF generation, streaming and the move with PRINT state run in that order, so the
            // message is moved only after the PDF reached the response.
            renderedPdf = getMailboxService().generatePdfToPrint(msg, user.getDefaultLanguage());
            bio = downloadFileToBrowser(renderedPdf);
            getMailboxService().moveMessage(msg, MailboxFolder.DELETED, Message.MessageState.PRINT);
            synchronized (listener) {
                listener.onEvent(new EventObject(this));
            }
        } catch (SmClientApplicationException e) {
            log.warn("w-0205 | Can't print message {0}", e, new Object[]{msg.getMessageId()});
            if (e.getBundleKey() != null) {
                facesMessages.addFromResourceBundle(e.getBundleKey(), new Object[]{msg.getSubject()});
            } else {
                logException("error.listmsg.print", msg, e);
            }
        } catch (Exception ex) {
            logException("error.listmsg.print", msg, ex);
        } finally {
            IOUtils.closeQuietly(bio);
            try {
                log.debug("Delete temp file: {0}", new Object[]{renderedPdf.getParent()});
                // Removes the rendered PDF's parent folder along with the PDF. Failures are logged
                // and do not change the outcome.
                FileUtils.forceDelete(renderedPdf.getParentFile());
            } catch (Exception ex) {
                log.warn("w-0206 | Problem deleting file", ex);
            }
        }
        return "delete_msg";
    }

    /**
     * Write the file as an attachment to the current response.
     * @param fileToUpload
     * @return the (already closed) stream used to read the file
     */
    public BufferedInputStream downloadFileToBrowser(File fileToUpload) throws IOException {
        BufferedInputStream bio = null;
        try {
            // The whole file is read into memory below so Content-Length can be set before the
            // body is written.
            bio = new BufferedInputStream(new FileInputStream(fileToUpload));
            ExternalContext ctxt = FacesContext.getCurrentInstance().getExternalContext();
            final HttpServletResponse response = (HttpServletResponse) ctxt.getResponse();
            // Clears any buffered output and headers, so the response carries only the file.
            response.reset();
            // TODO Add formatnames to mimetype resolver and/or resolve mimetype from file itself
            String mimeType = MimeTypeUtil.getMostSpecificMimeType(fileToUpload.getName(), false);
            if (StringUtils.isBlank(mimeType)) {
                mimeType = MimeUtil2.UNKNOWN_MIME_TYPE.toString();
            }
            // create content-type header
            response.setContentType(mimeType);
            // create filename and filesize headers
            response.setHeader("Content-Disposition", "attachment;Filename=" + fileToUpload.getName());
            byte[] byteArray = IOUtils.toByteArray(bio);
            response.setContentLength(byteArray.length);
            // create response
            response.getOutputStream().write(byteArray);

            // Tells JSF that the response is complete, so the view is not rendered over the file
            // bytes.
            FacesContext.getCurrentInstance().responseComplete();
        } finally {
            IOUtils.closeQuietly(bio);
        }
        return bio;
    }

    public void addListener(EventListener listener) {
        // The lock is taken on the argument. The field is replaced only by a different instance,
        // and an argument that is not a PushEventListener makes the cast throw.
        synchronized (listener) {
            if (this.listener != listener) {
                this.listener = (PushEventListener) listener;
            }
        }
    }

    public List<SelectItem> getMessageTypesValues() {
        // Each row holds a message type and a possibly null subtype for the mandant's current
        // folder.
        List<Object[]> msgTypes = getMailboxService().getMessageTypes(user.getMandantSedexId(), currentFolder);
        List<SelectItem> items = new ArrayList<SelectItem>();
        // The first entry has an empty value, which fetchPage treats as no type filter.
        items.add(new SelectItem("", SeamResourceBundle.getBundle().getString("listmsgs.select.all")));
        for (Object[] msgType : msgTypes) {
            String messageType = (String) msgType[0];
            // Type and subtype are joined with one space, which fetchPage splits again: row
            // {"T1","5"} gives "T1 5", and row {"T1", null} gives "T1".
            String menuItemValue = msgType[1] != null ? (messageType + " " + msgType[1]) : messageType;
            SelectItem item = new SelectItem(menuItemValue, menuItemValue);
            items.add(item);
        }
        return items;
    }

    public boolean isInboxFolder() {
        // Each of the four inbox variants counts as the inbox.
        return currentFolder == MailboxFolder.INBOX || currentFolder == MailboxFolder.INBOX_IMPORTANT
                || currentFolder == MailboxFolder.INBOX_UNREAD || currentFolder == MailboxFolder.INBOX_READ;
    }

    public boolean isButtonsDisplayed() {
        // Action buttons show for the inbox variants and for the two failed-to-send folders.
        return isInboxFolder() || (currentFolder == MailboxFolder.FAILED_TO_SEND
                || currentFolder == MailboxFolder.FAILED_TO_TRANSMIT);
    }

    /*
     * Caches the grouped flag on the message; if the file can't be read it
     * counts as grouped as long as it exists.
     */
    public boolean isGroupedMessage(Message msg) {
        // The result is cached on the message, so the file is inspected at most once per message
        // object. An unreadable zip is not grouped (ZipTool logs it); if the check itself fails, an
        // existing file counts as grouped and a missing one does not.
        if (msg.getGroupedMessage() == null) {
            File messageLocation = msg.getMessageLocation();
            try {
                msg.setGroupedMessage(ZipTool.isGroupedMessage(messageLocation));
            } catch (RuntimeException e) {
                if (messageLocation.exists()) {
                    msg.setGroupedMessage(Boolean.TRUE);
                } else {
                    msg.setGroupedMessage(Boolean.FALSE);
                }
            }
        }
        return msg.getGroupedMessage();
    }

    public boolean hasFoXsltFile(Message currentMessage) {
        // Uses the user from SmClientIdentity, not the injected user field.
        return getMailboxService().hasFoXsltFile(currentMessage, SmClientIdentity.instance().getUser());
    }

    public boolean hasCsvXsltFile(Message currentMessage) {
        return getMailboxService().hasCsvXsltFile(currentMessage, SmClientIdentity.instance().getUser());
    }

    public String setCurrentFolder(MailboxFolder currentFolder) {
        // Switching folders clears every text filter and the interval and marks the model dirty.
        // The read and importance filters are then derived from the folder.
        filterSubjectValue = "";
        filterSenderIdValue = "";
        filterRecipientIdValue = "";
        filterMsgType = "";
        filterMessageIdValue = "";
        receivedAgo = FiledsHelper.DateInterval.ALL;
        this.currentFolder = currentFolder;
        dirty = true;
        filterMessageRead = null;
        filterImportant = "";
        // Outcome string for navigation: FAILED_TO_RECEIVE leads to the file-based list, and every
        // other folder leads to the message list.
        String result = "listmessages";
        // A null folder is accepted. All filters stay cleared, and fetchPage then adds no folder
        // filter.
        if (currentFolder != null) {
            switch (currentFolder) {
                case INBOX_UNREAD:
                    filterMessageRead = false;
                    break;
                case INBOX_IMPORTANT:
                    filterImportant = String.valueOf(1);
                    break;
                case INBOX_READ:
                    filterMessageRead = true;
                    break;
                case FAILED_TO_RECEIVE:
                    result = "listfilemessages";
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    public Date getLastMessageChange(Message msg) {
        return getMailboxService().getLastMessageChange(msg.getId());
    }

    public int getNumberOfColumns() {
        // Five columns is the fallback. Inbox and failed-to-send folders show 6, DELETED shows 7,
        // FAILED_TO_RECEIVE shows 2 and a null folder shows 9.
        int columnsNumber = 5;
        if (isInboxFolder() || (currentFolder == MailboxFolder.FAILED_TO_SEND
                || currentFolder == MailboxFolder.FAILED_TO_TRANSMIT)) {
            columnsNumber = 6;
        } else if (currentFolder == MailboxFolder.DELETED) {
            columnsNumber = 7;
        } else if (currentFolder == MailboxFolder.FAILED_TO_RECEIVE) {
            columnsNumber = 2;
        } else if (currentFolder == null) {
            columnsNumber = 9;
        }
        return columnsNumber;
    }

    public boolean isBoxEmpty() {
        // For FAILED_TO_RECEIVE only the file listing counts. For other folders only the model's
        // row count does, so for example 3 rows in INBOX means not empty.
        if (messageList.getRowCount() > 0 && currentFolder != MailboxFolder.FAILED_TO_RECEIVE) {
            return false;
        } else {
            if (currentFolder == MailboxFolder.FAILED_TO_RECEIVE
                    && fileMessageList != null
                    && fileMessageList.size() > 0) {
                return false;
            }
            return true;
        }
    }
    // region Getters and Setters

    public void setFilterSubjectValue(String filterSubjectValue) {
        // Each filter setter marks the model dirty, so the next getMessageList builds a fresh
        // model starting from its first page.
        this.filterSubjectValue = filterSubjectValue;
        dirty = true;
    }

    public void setFilterSenderIdValue(String filterSenderIdValue) {
        this.filterSenderIdValue = filterSenderIdValue;
        dirty = true;
    }

    public void setFilterRecipientIdValue(String filterRecipientIdValue) {
        this.filterRecipientIdValue = filterRecipientIdValue;
        dirty = true;
    }

    public void setFilterMsgType(String filterMsgType) {
        this.filterMsgType = filterMsgType;
        dirty = true;
    }

    public void setFilterMessageIdValue(String filterMessageIdValue) {
        this.filterMessageIdValue = filterMessageIdValue;
        dirty = true;
    }
    // endregion

    public String getFilterSubjectValue() {
        return filterSubjectValue;
    }

    public String getFilterSenderIdValue() {
        return filterSenderIdValue;
    }

    public String getFilterRecipientIdValue() {
        return filterRecipientIdValue;
    }

    public String getFilterMsgType() {
        return filterMsgType;
    }

    public String getFilterMessageIdValue() {
        return filterMessageIdValue;
    }

    public MailboxFolder getCurrentFolder() {
        return currentFolder;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        // Does not mark the model dirty, unlike the filter and page-size setters.
        this.pageIndex = pageIndex;
    }

    public void setRowsPerPage(int rowsPerPage) {
        this.rowsPerPage = rowsPerPage;
        // The page size is fixed when the model is constructed, so a change needs a new model.
        dirty = true;
    }

    public int getRowsPerPage() {
        return rowsPerPage;
    }

    public void setRowsPerPageValues(SelectItem[] optionValues) {
        this.rowsPerPageValues = optionValues;
        dirty = true;
    }

    public SelectItem[] getRowsPerPageValues() {
        return rowsPerPageValues;
    }

    public boolean showArrow(String column, boolean arrowUp) {
        // The arrow shows only for the sort column, when the direction and arrowUp differ.
        // Ascending with arrowUp false gives true, and ascending with arrowUp true gives false.
        if (orderBy.equals(column)) {
            return isAccending ^ arrowUp;
        }
        return false;
    }

    public FiledsHelper.DateInterval getReceivedAgo() {
        return receivedAgo;
    }

    public void setReceivedAgoValues(SelectItem[] receivedAgoValues) {
        this.receivedAgoValues = receivedAgoValues;
        dirty = true;
    }

    public void setReceivedAgo(FiledsHelper.DateInterval receivedAgo) {
        this.receivedAgo = receivedAgo;
        // The interval is evaluated through getBackTime on each fetch, so the new value applies to
        // the next model.
        dirty = true;
    }

    public SelectItem[] getReceivedAgoValues() {
        return receivedAgoValues;
    }
    
    public boolean isSubstitutionMessage(Message msg) {
        // True only for message type "elm" with action "3". Putting the constants first makes null
        // fields return false instead of throwing.
        return "elm".equals(msg.getMessageType()) && "3".equals(msg.getAction());
    }

    /**
     * Do get MailboxService form container
     * @return
     */
    private MailboxService getMailboxService() {
        // Every bean action gets the service through this method.
        return ServicesUtil.getComponent(mailboxService, MailboxService.class);
    }

    /**
     * Log Exception and add message to session
     * @param bundleKey
     * @param msg
     * @param ex
     */
    private void logException(String bundleKey, Message msg, Exception ex) {
        // The faces message carries no parameters, unlike the bundle-key branches that pass the
        // subject.
        log.warn("w-0205 | Can't print message {0}", ex, new Object[]{msg.getMessageId()});
        facesMessages.addFromResourceBundle(bundleKey, new Object[]{});
    }

    /**
     * Being an inner class, it reads the enclosing bean's current filter, sort and interval fields
     * on every fetchPage call. Only the page size, service and user are fixed in it.
     */
    public class PagedMessagesModel extends PagedListDataModel<Message> {

        private MailboxService mailboxService;
        private final User user;

        /*
         * Paged messages model
         */
        public PagedMessagesModel(final MailboxService mailboxService, final int pageSize, final User user) {
            // The superclass receives the page size used when paging through results.
            super(pageSize);
            this.user = user;
            this.mailboxService = mailboxService;
        }

        @Override
        public DataPage<Message> fetchPage(int startRow, int pageSize) {
            // create filters for folder, message state, sender id, recipient id, subject, type, message id, last change            
            Map<String, Object> equalsFilterTable = new HashMap<String, Object>();
            Map<String, Object> likeFilterTable = new HashMap<String, Object>();

            // The folder filter is the absolute path of the mandant's directory for the folder,
            // matched by equality.
            if (currentFolder != null) {
                File location = mailboxService.getDirLocation(user.getMandantSedexId(), currentFolder.getLocationKey());
                equalsFilterTable.put("folder", location.getAbsolutePath());
            }
            if (filterMessageRead != null) {
                equalsFilterTable.put("messageRead", filterMessageRead);
            }
            // Only the exact value "1", in any case, adds the priority filter.
            if (filterImportant.equalsIgnoreCase(String.valueOf(1))) {
                equalsFilterTable.put("messagePriority", 1);
            }
            // Text filters go into the like map. Null or empty values are skipped by isNotEmpty,
            // so an empty field means no filter.
            if (StringUtils.isNotEmpty(filterSenderIdValue)) {
                likeFilterTable.put("senderId", filterSenderIdValue);
            }
            if (StringUtils.isNotEmpty(filterRecipientIdValue)) {
                likeFilterTable.put("recipientId", filterRecipientIdValue);
            }
            if (StringUtils.isNotEmpty(filterSubjectValue)) {
                likeFilterTable.put("subject", filterSubjectValue);
            }
            if (StringUtils.isNotEmpty(filterMsgType)) {
                // "T1 5" becomes messageType T1 and subMessageType 5. A value without a space sets
                // only the messageType.
                String[] values = filterMsgType.split(" ");
                likeFilterTable.put("messageType", values[0]);
                if (values.length > 1) {
                    likeFilterTable.put("subMessageType", values[1]);
                }
            }
            if (StringUtils.isNotEmpty(filterMessageIdValue)) {
                likeFilterTable.put("messageId", filterMessageIdValue);
            }

            // The service gets the row window, the sort column and direction, both filter maps,
            // the interval's back time and the mandant id in one call.
            return mailboxService.selectMessagesByMailbox(startRow, pageSize, orderBy, likeFilterTable, equalsFilterTable, getBackTime(receivedAgo), isAccending, user.getMandantSedexId());
        }
    }
}

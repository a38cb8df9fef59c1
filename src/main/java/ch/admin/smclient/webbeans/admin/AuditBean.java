/*
 * Backs an admin audit list of one mandant's messages, with column sorting, paging, filters and a
 * per-message audit trail. getMessageList builds a PagedMessagesModel lazily and rebuilds it only
 * after a sort or page size change sets the dirty flag. Each time the model's fetchPage runs, it
 * reads the bean's current filter, sort and date fields and turns them into the arguments of
 * AdminService.selectMessageForAudit. The select-item getters fill the filter menus, and their
 * values are the very strings fetchPage later compares against or splits. Row helpers pick status
 * icons and load audit trails and grouped internal messages for the views.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.page.DataPage;
import ch.admin.smclient.service.postfach.AdminService;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.web.PagedListDataModel;
import ch.admin.smclient.webbeans.mailbox.FiledsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.faces.model.DataModel;
import javax.faces.model.SelectItem;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.log.Log;

@Name("auditBean")
@Scope(ScopeType.CONVERSATION)
public class AuditBean {

	@Logger
	private Log log;

	@In
	private AdminService adminService;

	@In
	private MailboxService mailboxService;

	/**
	 * Filled by evaluateTrailFields with the audit entries of the clicked message, and empty until
	 * then.
	 */
	private List<Audit> msgAuditTrail = new ArrayList<Audit>();

	private String filterMessageIdValue;
	private String filterMessageStatus;
	private String filterMessageStatusSignal;
	private String filterSubjectValue;
	private String filterSenderIdValue;
	private String filterRecipientIdValue;
	private String filterMsgType;
	private String filterInternalMessageValue;

	/**
	 * The list starts sorted by lastChange in descending order, since isAccending starts false.
	 */
	private String orderBy = "lastChange";
	private boolean isAccending = false;

	private DataModel messageList;

	/**
	 * When true, the next getMessageList builds a new model; it starts true so the first call
	 * builds one.
	 */
	private boolean dirty = true;

	private int pageIndex = 1;

	/**
	 * The model receives this only when it is constructed, which is why setRowsPerPage marks the
	 * model dirty.
	 */
	private int rowsPerPage = 10; // default value

	/**
	 * Set by evaluateTrailFields and outjected, with required false, so the trail view can read
	 * the selected message.
	 */
	@Out(required = false)
	private Message currentMessage = null;

	@In
	User user;

	// Conditional fields
	private Date receivedStartDate;
	private Date receivedToDate;
	private Date lastChangeStartDate;
	private Date lastChangeToDate;
	/**
	 * Collects state codes per icon colour as getMessageStatusSignal renders rows.
	 */
	private MessageStatusSignal messageStatusSignal = new MessageStatusSignal();
	/**
	 * Rebuilt on every fetchPage; it holds the state codes the query is limited to and stays empty
	 * when no colour filter is chosen.
	 */
	private Set<Integer> filteredStatusCodeSet = new HashSet<Integer>();

	/**
	 * The last option, labelled "all", is a page size of 10000 rows.
	 */
	private SelectItem rowsPerPageValues[] = new SelectItem[] {
			new SelectItem(10, "10"),
			new SelectItem(20, "20"),
			new SelectItem(30, "30"),
			new SelectItem(10000, SeamResourceBundle.getBundle().getString("listmsgs.select.all"))
	};

	/**
	 * Built with the one-argument SelectItem, so each value equals its localized label; fetchPage
	 * matches the chosen value against the same bundle keys, so both places must use the same
	 * keys.
	 */
	private SelectItem messageStatusSignalLabels[] = new SelectItem[] {
			new SelectItem(SeamResourceBundle.getBundle().getString("listmsgs.select.all")),
			new SelectItem(SeamResourceBundle.getBundle().getString("message.status.signal.green")),
			new SelectItem(SeamResourceBundle.getBundle().getString("message.status.signal.red")),
			new SelectItem(SeamResourceBundle.getBundle().getString("message.status.signal.yellow")),
			new SelectItem(SeamResourceBundle.getBundle().getString("message.status.signal.blue"))
	};

	@Begin(join = true)
	public DataModel getMessageList() {
		// The model is reused across requests and rebuilt, scoped to the user's mandant id, only
		// after a sort or page size change; filter changes need no rebuild because fetchPage reads
		// the filter fields on each fetch.
		if (dirty) {
			messageList = new PagedMessagesModel(adminService, rowsPerPage, user.getMandantSedexId());
			dirty = false;
		}
		return messageList;
	}

	// For the sort arrows in the column headers
	public boolean showArrow(String column, boolean arrowUp) {
		// Only the sorted column shows an arrow; the XOR is true when arrowUp differs from the
		// order, e.g. ascending with arrowUp false gives true, ascending with arrowUp true gives
		// false.
		if (orderBy.equals(column)) {
			return isAccending ^ arrowUp;
		}
		return false;
	}

	public void orderByColumn(String byColumn) {
		// Clicking the sorted column again flips its direction; a different column always starts
		// ascending.
		if (byColumn.equals(orderBy)) {
			isAccending = !isAccending;
		} else {
			orderBy = byColumn;
			isAccending = true;
		}

		// Forces a new model on the next getMessageList so the changed order reaches the query.
		dirty = true;
	}

	public List<SelectItem> getMessageTypesValues() {
		// Each row carries the message type at index 0 and an optional sub type at index 1.
		List<Object[]> msgTypes = mailboxService.getMessageTypes(user.getMandantSedexId(), null);

		List<SelectItem> items = new ArrayList<SelectItem>();
		// The empty value means no type filter, since fetchPage filters only on a non-empty value.
		items.add(new SelectItem("", SeamResourceBundle.getBundle().getString("listmsgs.select.all")));
		for (Object[] msgType : msgTypes) {
			String messageType = (String) msgType[0];
			// Type and sub type are joined by one space, e.g. type T with sub type S gives "T S",
			// which fetchPage splits back into messageType T and subMessageType S.
			String menuItemValue = msgType[1] != null ? messageType + " " + (String) msgType[1] : messageType;
			SelectItem item = new SelectItem(menuItemValue, menuItemValue);
			items.add(item);
		}

		return items;
	}

	public List<SelectItem> getMessageStatusValues() {
		List<String> msgStatus = mailboxService.getMessageStatuses();

		List<SelectItem> items = new ArrayList<SelectItem>();
		// The one-argument SelectItem makes the value equal the localized all label, which
		// fetchPage recognizes and ignores.
		items.add(new SelectItem(SeamResourceBundle.getBundle().getString("listmsgs.select.all")));
		for (String status : msgStatus) {
			items.add(new SelectItem(status, status));
		}

		return items;
	}

	public List<SelectItem> getMessageStatusSignalValues() {
		List<SelectItem> items = new ArrayList<SelectItem>();
		// Callers get a new list, but it holds the same SelectItem objects as the shared array.
		Collections.addAll(items, messageStatusSignalLabels);
		return items;
	}

	public int getMessageStatusCodeForText(Message message) {
		return message.getCurrentState();
	}

	/**
	 * Rendering a row's icon also records its state code in the matching colour set; the signal
	 * filter does not use these sets, it takes all the states of a colour.
	 */
	public String getMessageStatusSignal(Message message) {
		// Red is the fallback when the state has no colour, or a colour other than green, red or
		// default.
		String signal = "/img/statusicon-red.gif";
		String statusSignal = getStateColor(message);
		if (statusSignal != null) {
			if (statusSignal.equals("green")) {
				signal = "/img/statusicon-green.gif";
				messageStatusSignal.addToCurrentGreenSet(message.getCurrentState());
			} else if (statusSignal.equals("red")) {
				signal = "/img/statusicon-red.gif";
				messageStatusSignal.addToCurrentRedSet(message.getCurrentState());
			} else if (statusSignal.equals("default")) {
				// The age since the last change is truncated to whole days: 23 hours gives 0 and a
				// blue icon, 25 hours gives 1 and a yellow one.
				long diff = Calendar.getInstance().getTime().getTime() - message.getLastChange().getTime();
				if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) >= 1) {
					messageStatusSignal.addToCurrentYellowSet(message.getCurrentState());
					signal = "/img/statusicon-yellow.gif";
				} else {
					messageStatusSignal.addToCurrentBlueSet(message.getCurrentState());
					signal = "/img/statusicon-blue.gif";
				}
			}
		}

		return signal;
	}
	
	private String getStateColor(Message message) {
		String stateColor = null;
		// Scans every state; if several share the code the last one wins, and null comes back when
		// none matches.
		int size = Message.MessageState.values().length;
		for (int i = 0; i < size; i++) {
			if (message.getCurrentState() == Message.MessageState.values()[i].getCode()) {
				stateColor = Message.MessageState.values()[i].getStateColor();
			}
		}

		return stateColor;
	}

	/**
	 * Every time the user clicks on a message a log entry with information for trailing will be displayed.
	 */
	public String evaluateTrailFields(Message message) {

		log.debug("Get trail about {1} (id: {0})", message.getId(), message.getMessageId());

		// Replaces the previous trail and records the selection before the view named by the
		// returned outcome shows both.
		msgAuditTrail = adminService.getAuditInfobyMsgId(message.getId());
		currentMessage = message;
		return "showTrail";
	}

	public boolean messageHasFailed(Long messageId) {
		return adminService.messageHasFailed(messageId);
	}

	// Return whether or not there are messages in the list.
	public boolean isBoxEmpty() {
		// Reads the row count of the model most recently built by getMessageList.
		if (messageList.getRowCount() > 0)
			return false;
		return true;
	}

	/**
	 * When reset button is clicked, clear all filters and go back to the first page.
	 */
	@End
	@Begin(join = true)
	public String reset() {
		// Only filters and the page index are reset; the sort order and page size stay as they
		// are.
		resetFilters();
		setPageIndex(1);
		return "listAudit";
	}

	private void resetFilters() {
		// Strings are blanked to empty rather than null; fetchPage treats both alike through
		// StringUtils.isNotEmpty.
		setFilterInternalMessageValue("");
		setFilterMessageIdValue("");
		setFilterMessageStatus("");
		setFilterMessageStatusSignal("");
		setFilterMsgType("");
		setFilterRecipientIdValue("");
		setFilterSenderIdValue("");
		setFilterSubjectValue("");

		// fetchPage's yellow and blue clamping treats null last-change dates as unset.
		setReceivedStartDate(null);
		setReceivedToDate(null);
		setLastChangeStartDate(null);
		setLastChangeToDate(null);
	}

	/**
	 * As an inner class, the model reads the enclosing bean's filters, sort order and dates at
	 * fetch time; only the service, page size and mandant id are fixed at construction.
	 */
	public class PagedMessagesModel extends PagedListDataModel<Message> {

		private AdminService adminService;
		private String sedexId;

		public PagedMessagesModel(AdminService adminService, int pageSize, String sedexId) {
			super(pageSize);
			this.adminService = adminService;
			this.sedexId = sedexId;
		}

		@SuppressWarnings("unchecked")
		@Override
		public DataPage<Message> fetchPage(int startRow, int pageSize) {
			// One map holds member-path filters on GroupedMessageAudit, and the other holds plain
			// field filters keyed by field name.
			Map<String, AdminService.MemberInfo> listLikeFilterTable = new HashMap<String, AdminService.MemberInfo>();
			Map<String, Object> likeFilterTable = new HashMap<String, Object>();
			if (StringUtils.isNotEmpty(filterInternalMessageValue)) {
				String tmpFilter = filterInternalMessageValue; //we need to save this filter so we can reapply it later on
				// An internal message filter clears every other filter, dates included, so it is
				// applied alone; its value is saved first because resetFilters blanks it as well.
				resetFilters();
				filterInternalMessageValue = tmpFilter;
				String paramName = "internalMessageId";
				// Matches the grouped audit's own messageId here, and its parent's
				// message.messageId below, under the same parameter name.
				AdminService.MemberInfo memberInfo = adminService.new MemberInfo(GroupedMessageAudit.class.getSimpleName(), "messageId", paramName, filterInternalMessageValue);
				listLikeFilterTable.put("internalMessages", memberInfo);
				//here we probably have a sub mail so we need to get the main mail
				AdminService.MemberInfo subMemberInfo = adminService.new MemberInfo(GroupedMessageAudit.class.getSimpleName(), "message.messageId", paramName, filterInternalMessageValue);
				listLikeFilterTable.put("internalSubMessages", subMemberInfo);
			}

			if (StringUtils.isNotEmpty(filterMessageIdValue)) {
				likeFilterTable.put("messageId", filterMessageIdValue);
			}

			// The all label counts as no status filter.
			if (StringUtils.isNotEmpty(filterMessageStatus) && !StringUtils.equals(filterMessageStatus, SeamResourceBundle.getBundle().getString("listmsgs.select.all"))) {
				likeFilterTable.put("currentStateMsg", filterMessageStatus);
			}

			// "Alle" does not restrict the states; a colour stands for all the states of that colour, yellow and blue
			// for the "default" ones whose last change is at least a day ago (yellow) or less (blue), as the icons show
			filteredStatusCodeSet = new HashSet<Integer>();
			// Local copies, so the colour clamping below changes the query but not the dates shown
			// in the form.
			Date lastChangeStart = lastChangeStartDate;
			Date lastChangeTo = lastChangeToDate;
			// The one-day boundary matches the icon rule in getMessageStatusSignal.
			Date dayAgo = DateUtils.addDays(new Date(), -1);
			if (StringUtils.isNotEmpty(filterMessageStatusSignal)) {
				if (filterMessageStatusSignal.equals(SeamResourceBundle.getBundle().getString("message.status.signal.green"))) {
					filteredStatusCodeSet = getDefaultSet("green");
				} else if (filterMessageStatusSignal.equals(SeamResourceBundle.getBundle().getString("message.status.signal.red"))) {
					filteredStatusCodeSet = getDefaultSet("red");
				} else if (filterMessageStatusSignal.equals(SeamResourceBundle.getBundle().getString("message.status.signal.yellow"))) {
					filteredStatusCodeSet = getDefaultSet("default");
					// Yellow caps the upper last-change bound at one day ago: null or a later date
					// becomes dayAgo, and an earlier date is kept.
					lastChangeTo = lastChangeTo == null || lastChangeTo.after(dayAgo) ? dayAgo : lastChangeTo;
				} else if (filterMessageStatusSignal.equals(SeamResourceBundle.getBundle().getString("message.status.signal.blue"))) {
					filteredStatusCodeSet = getDefaultSet("default");
					// Blue raises the lower bound to one day ago: null or an earlier start becomes
					// dayAgo, and a later start is kept.
					lastChangeStart = lastChangeStart == null || lastChangeStart.before(dayAgo) ? dayAgo : lastChangeStart;
				}
				// Added for every non-empty choice, including the all label, which leaves the code
				// set empty.
				likeFilterTable.put("currentStateMsgSignal", filterMessageStatusSignal);
			}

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
				// Splits the value built by getMessageTypesValues; a value without a space sets
				// only messageType.
				String[] values = filterMsgType.split(" ");
				likeFilterTable.put("messageType", values[0]); //messageType
				if (values.length > 1) {
					likeFilterTable.put("subMessageType", values[1]); //subMessageType
				}
			}

			// The received dates pass through unchanged; only the last-change bounds may have been
			// clamped.
			return this.adminService.selectMessageForAudit(startRow, pageSize, orderBy, likeFilterTable, filteredStatusCodeSet,
					receivedStartDate, receivedToDate, lastChangeStart, lastChangeTo, isAccending, sedexId, listLikeFilterTable);
		}
	}

	/**
	 * Get a {@link HashSet} containing all status codes which matches the statusSignal
	 */
	private static Set<Integer> getDefaultSet(String statusSignal) {
		// Collects the code of every state whose colour equals statusSignal; "default" yields the
		// states drawn yellow or blue.
		Set<Integer> defaultSet = new HashSet<Integer>();
		int size = Message.MessageState.values().length;
		Message.MessageState[] messageStates = Message.MessageState.values(); //cache states
		for (int i = 0; i < size; i++) {
			if (messageStates[i].getStateColor().equals(statusSignal)) {
				defaultSet.add(messageStates[i].getCode());
			}
		}
		return defaultSet;
	}

	public static Date getBackTime(FiledsHelper.DateInterval interval) {
		// Counts back from the current time; an interval outside the listed cases reaches back 100
		// years.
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
		default:
			cal.add(Calendar.YEAR, -100);
			break;
		}
		return cal.getTime();
	}

	public List<GroupedMessageAudit> getFirstInternalMessages(Message message, int numberOfMessage) {
		List<GroupedMessageAudit> result = null;
		// A message without grouped internal messages has itself appended as one entry under its
		// own message id, so it still yields a row for itself.
		if (message.getInternalMessages().size() < 1) {
			result = adminService.getFirstInternalMessages(message, numberOfMessage);
			GroupedMessageAudit singleMessageAudit = new GroupedMessageAudit(message, message.getMessageId());
			result.add(singleMessageAudit);
		} else {
			result = adminService.getFirstInternalMessages(message, numberOfMessage);
		}
		return result;
	}

	/*******************************************************************************************************
	 ********** Getter and Setter *************************************************************************
	 *******************************************************************************************************/

	public List<Audit> getMsgAuditTrail() {
		return msgAuditTrail;
	}

	public void setMsgAuditTrail(List<Audit> msgAuditTrail) {
		this.msgAuditTrail = msgAuditTrail;
	}

	public String getFilterSubjectValue() {
		return filterSubjectValue;
	}

	public void setFilterSubjectValue(String filterSubjectValue) {
		this.filterSubjectValue = filterSubjectValue;
	}

	public String getFilterSenderIdValue() {
		return filterSenderIdValue;
	}

	public void setFilterSenderIdValue(String filterSenderIdValue) {
		this.filterSenderIdValue = filterSenderIdValue;
	}

	public String getFilterRecipientIdValue() {
		return filterRecipientIdValue;
	}

	public void setFilterRecipientIdValue(String filterRecipientIdValue) {
		this.filterRecipientIdValue = filterRecipientIdValue;
	}

	public String getFilterMsgType() {
		return filterMsgType;
	}

	public void setFilterMsgType(String filterMsgType) {
		this.filterMsgType = filterMsgType;
	}

	public String getFilterMessageIdValue() {
		return filterMessageIdValue;
	}

	public void setFilterMessageIdValue(String filterMessageIdValue) {
		this.filterMessageIdValue = filterMessageIdValue;
	}

	public SelectItem[] getRowsPerPageValues() {
		return rowsPerPageValues;
	}

	public void setRowsPerPageValues(SelectItem[] optionValues) {
		this.rowsPerPageValues = optionValues;
		dirty = true;
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
		// The model keeps the page size it was built with, so a new value needs a rebuild.
		dirty = true;
	}

	public String getFilterMessageStatus() {
		return filterMessageStatus;
	}

	public String getFilterMessageStatusSignal() {
		return filterMessageStatusSignal;
	}

	public void setFilterMessageStatus(String filterMessageStatus) {
		this.filterMessageStatus = filterMessageStatus;
	}

	public void setFilterMessageStatusSignal(String filterMessageStatusSignal) {
		this.filterMessageStatusSignal = filterMessageStatusSignal;
	}

	public Message getCurrentMessage() {
		return currentMessage;
	}

	public void setCurrentMessage(Message currentMessage) {
		this.currentMessage = currentMessage;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageIndex() {
		return this.pageIndex;
	}

	public String getFilterInternalMessageValue() {
		return filterInternalMessageValue;
	}

	public void setFilterInternalMessageValue(String filterInternalMessageValue) {
		this.filterInternalMessageValue = filterInternalMessageValue;
	}

	public Date getReceivedStartDate() {
		return receivedStartDate;
	}

	public void setReceivedStartDate(Date receivedStartDate) {
		this.receivedStartDate = receivedStartDate;
	}

	public Date getReceivedToDate() {
		return receivedToDate;
	}

	public void setReceivedToDate(Date receivedToDate) {
		this.receivedToDate = receivedToDate;
	}

	public Date getLastChangeStartDate() {
		return lastChangeStartDate;
	}

	public void setLastChangeStartDate(Date lastChangeStartDate) {
		this.lastChangeStartDate = lastChangeStartDate;
	}

	public Date getLastChangeToDate() {
		return lastChangeToDate;
	}

	public void setLastChangeToDate(Date lastChangeToDate) {
		this.lastChangeToDate = lastChangeToDate;
	}
}

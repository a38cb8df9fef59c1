package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.page.DataPage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

/**
 * Seam component that is created on first request, without being declared elsewhere.
 */
@Name("adminService")
@AutoCreate
public class AdminService {

    @Logger
    Log log;

    @In
    EntityManager entityManager;

    private static final String SELECT_ALL_ROLE = "FROM Role role ORDER BY role.name";

    /**
     * The fetch join can return one row per role, hence distinct. The left join keeps users without
     * a role, while users holding the SuperUser role are left out.
     */
    private static final String SELECT_ALL_USER = "select distinct user FROM User user left outer join fetch user.role ur "
            + " where user.mandant.sedexId = :sedexId and not exists (select su from User su join su.role sr"
            + " where su = user and sr.name = 'SuperUser') ORDER BY user.username";

    /**
     * Ordering by id after the timestamp keeps entries with equal timestamps in a stable order.
     */
    public static final String SELECT_AUDIT_BY_MSG_ID = "FROM Audit audit WHERE audit.message.id = :message_id ORDER BY audit.smTimeStamp, audit.id";

    /**
     * Select Audit for message id.  One more more audit info can be returned.
     *
     * @param messageId message id
     *
     * @return lists of audit info
     */
    public List<Audit> getAuditInfobyMsgId(Long messageId) {
        log.debug("Loading audit info for msg: {0}", messageId);
        Query querySelect = entityManager.createQuery(SELECT_AUDIT_BY_MSG_ID);
        querySelect.setParameter("message_id", messageId);
        return querySelect.getResultList();
    }

    /**
     * Select role
     *
     * @return Returns a List of all roles in the database
     */
    public List<Role> selectAllRoles() {
        log.debug("Loading roles");
        Query query = entityManager.createQuery(SELECT_ALL_ROLE);
        return query.getResultList();
    }

    /**
     * Select all user
     *
     * @return Returns a List of all users for a mandant in the database
     */
    public List<User> selectAllUsers(String sedexId) {
        log.debug("Loading users");
        Query query = entityManager.createQuery(SELECT_ALL_USER);
        query.setParameter("sedexId", sedexId);
        return query.getResultList();
    }

    /**
     * Update user
     *
     * @param user User
     */
    public void updateUser(User user) {
        // A null or unknown id makes getUserById return null, so the given user is then persisted
        // as a new one.
        User toUpdate = getUserById(user.getId());
        if (toUpdate != null) {
            log.debug("Updating user {0} for mandant {1}", toUpdate.getUsername(), user.getMandantSedexId());
            toUpdate.setDefaultLanguage(user.getDefaultLanguage());
            toUpdate.setFirstname(user.getFirstname());
            toUpdate.setLastname(user.getLastname());
            toUpdate.setUsername(user.getUsername());

            // do not update password if nothing is enterted
            // the password is shown only when the password-change mode is active
            if (StringUtils.isNotEmpty(user.getPassword())) {
                toUpdate.setPassword(user.getPassword());
            }
            // role is not displayed for mandant user. do not overwrite the role
            if (user.getRole() != null) {
                toUpdate.setRole(user.getRole());
            }
            // Unlike password and role, the mandant is always copied, even when it is null.
            toUpdate.setMandant(user.getMandant());
            entityManager.persist(toUpdate);
        } else {
            log.debug("create new user {0} for mandant {1}", user.getUsername(), user.getMandantSedexId());
            entityManager.persist(user);
        }
    }

    /**
     * Get Role
     *
     * @param id role Id
     *
     * @return role object or null
     */
    public Role getRoleById(Long id) {
        try {
            // find returns null for an unknown id. Any exception, such as the one JPA raises for a
            // null id, is also turned into null.
            return entityManager.find(Role.class, id);
        } catch (Exception ex) {
            log.debug("No Role with Id {0} found", id);
            return null;
        }
    }

    /**
     * Get User
     *
     * @param id user id
     *
     * @return user associeated with the id of null
     */
    public User getUserById(Long id) {
        try {
            return entityManager.find(User.class, id);
        } catch (Exception ex) {
            log.debug("No User with Id {0} found", id);
            return null;
        }
    }

    /**
     * Get User
     *
     * @param name user name
     *
     * @return user associated with the user name of an active mandant, or null
     */
    public User getUserByName(String name, String sedexId) {
        Query query = entityManager.createQuery("FROM User user WHERE user.username = :username " +
                "and user.mandant.sedexId = :sedexId and user.mandant.active = true");
        query.setParameter("username", name);
        query.setParameter("sedexId", sedexId);
        // If several users match, the first one returned is used. Users of an inactive mandant are
        // never found.
        List<User> users = query.getResultList();
        if (users.size() > 0) {
            return users.get(0);
        } else {
            log.debug("No User with name {0} found", name);
            return null;
        }
    }

    public User getSuperUser(String name) {
        // Only users holding the SuperUser role and belonging to no mandant match.
        Query query = entityManager.createQuery("FROM User u WHERE (from Role r where r.name = 'SuperUser') member of u.role " +
                "AND u.mandant is null AND u.username = :username");
        query.setParameter("username", name);
        List<User> users = query.getResultList();
        if (users.size() > 0) {
            return users.get(0);
        } else {
            log.debug("No User with name {0} found", name);
            return null;
        }
    }

    public void deleteUsers(List<Long> ids) {
        for (Long id : ids) {
            User toDelete = getUserById(id);
            entityManager.remove(toDelete);
        }
    }

    /**
     * Do not update the message entity, select only.
     *
     * @param first first increment
     * @param numberOfResults max number of total messages
     * @param sortedByColumn column name the message will be sorted by
     * @param likeFilter filter, can be null
     * @param newerThan only messages newer than xxx days
     * @param lastChange Only messages changed newer than xxx days
     * @param isAcs sort the result in increasing order
     * @return data page witin the selected message
     */
    @SuppressWarnings({"unchecked"})
    public DataPage<Message> selectMessageForAudit(int first, int numberOfResults, String sortedByColumn,
            Map<String, Object> likeFilter, Date newerThan, Date lastChange, boolean isAcs, String sedexId) {
        // select data
        StringBuilder sqlSelectQuery = new StringBuilder("SELECT message" + " FROM Message message WHERE 1=1 and message.mandant.sedexId = :sedexId");
        // An empty filter map is treated like null.
        boolean isLikeFilter = likeFilter != null && likeFilter.size() > 0;

        // add like for every relevant column
        StringBuilder sqlFilter = new StringBuilder();
        if (isLikeFilter) {
            Iterator<String> keys = likeFilter.keySet().iterator();
            while (keys.hasNext()) {
                String filterColumn = keys.next();
                // Filter keys are written into the query text, so only paths made of identifiers
                // and dots are let through.
                if (!isPropertyPath(filterColumn)) {
                    throw new IllegalArgumentException("Invalid filter column: " + filterColumn);
                }
                // Each key, with dots replaced by underscores, is also the parameter name, e.g. key
                // "subject" gives " AND message.subject LIKE :subject".
                sqlFilter.append(" AND message.").append(filterColumn);
                sqlFilter.append(" LIKE :").append(filterColumn.replace('.', '_'));
            }
        }
        if (newerThan != null) {
            sqlFilter.append(" AND message.receivedDate > :oldestMessage");
        }

        if (lastChange != null) {
            sqlFilter.append(" AND message.lastChange > :oldestlastChange ");
        }

        sqlSelectQuery.append(sqlFilter);
        // The sort column also goes into the query text and is checked the same way.
        if (!isPropertyPath(sortedByColumn)) {
            throw new IllegalArgumentException("Invalid sort column: " + sortedByColumn);
        }
        sqlSelectQuery.append(" ORDER BY message.").append(sortedByColumn);
        if (!isAcs) {
            sqlSelectQuery.append(" DESC");
        }
        log.debug("select query {0}", sqlSelectQuery);

        Query querySelect = entityManager.createQuery(sqlSelectQuery.toString());
        querySelect.setParameter("sedexId", sedexId);
        // add filter parameter
        if (isLikeFilter) {
            // This must walk the same keys as when the query text was built, so the map must not
            // change in between.
            Iterator<String> keys = likeFilter.keySet().iterator();
            while (keys.hasNext()) {
                String filterColumn = keys.next();
                Object filterValue = likeFilter.get(filterColumn);
                // Values are wrapped for a substring match, e.g. "abc" becomes "%abc%".
                querySelect.setParameter(filterColumn.replace('.', '_'), "%" + filterValue + "%");
            }
        }
        if (newerThan != null) {
            querySelect.setParameter("oldestMessage", newerThan);
        }

        if (lastChange != null) {
            querySelect.setParameter("oldestlastChange", lastChange);
        }

        // number of total items
        int dataSize = 0;
        // The total is counted over the unpaged result, so this must run before first and max
        // results are set. The second call then loads only the requested page.
        dataSize = querySelect.getResultList().size();

        querySelect.setFirstResult(first);
        querySelect.setMaxResults(numberOfResults);
        List<Message> messages = querySelect.getResultList();

        // return data paging object
        return new DataPage<Message>(dataSize, first, messages);
    }

    /**
     * A condition on a member of a message's collection, joined under the alias entity: the
     * property of the joined element LIKE the value, bound as the parameter param.
     */
    public class MemberInfo {
        private final String entity;
        private final String property;
        private final String param;
        private final String value;

        public MemberInfo(String entity, String property, String param, String value) {
            this.entity = entity;
            this.property = property;
            this.param = param;
            this.value = value;
        }
    }

    /**
     * Do not update the message entity, select only. The messages of the mandant joined with their
     * internal messages (alias GroupedMessageAudit), filtered by likeFilter (the key
     * currentStateMsgSignal stands for the state codes of statusCodes), the state codes, the
     * received and last change dates (each bound optional) and the members of listLikeFilter, of
     * which one must match.
     */
    @SuppressWarnings({"unchecked"})
    public DataPage<Message> selectMessageForAudit(int first, int numberOfResults, String sortedByColumn,
            Map<String, Object> likeFilter, Set<Integer> statusCodes, Date receivedStart, Date receivedTo,
            Date lastChangeStart, Date lastChangeTo, boolean isAcs, String sedexId, Map<String, MemberInfo> listLikeFilter) {
        StringBuilder where = new StringBuilder(" WHERE message.mandant.sedexId = :sedexId");
        Map<String, Object> parameters = new java.util.HashMap<String, Object>();
        parameters.put("sedexId", sedexId);
        if (likeFilter != null) {
            for (Map.Entry<String, Object> filter : likeFilter.entrySet()) {
                if ("currentStateMsgSignal".equals(filter.getKey())) {
                    continue;
                }
                if (!isPropertyPath(filter.getKey())) {
                    throw new IllegalArgumentException("Invalid filter column: " + filter.getKey());
                }
                where.append(" AND message.").append(filter.getKey()).append(" LIKE :").append(filter.getKey().replace('.', '_'));
                parameters.put(filter.getKey().replace('.', '_'), "%" + filter.getValue() + "%");
            }
        }
        if (statusCodes != null && !statusCodes.isEmpty()) {
            where.append(" AND message.currentState IN (:statusCodes)");
            parameters.put("statusCodes", statusCodes);
        }
        String[] dateConditions = { " AND message.receivedDate >= :receivedStart", " AND message.receivedDate <= :receivedTo",
                " AND message.lastChange >= :lastChangeStart", " AND message.lastChange <= :lastChangeTo" };
        Date[] dates = { receivedStart, receivedTo, lastChangeStart, lastChangeTo };
        for (int i = 0; i < dates.length; i++) {
            if (dates[i] != null) {
                where.append(dateConditions[i]);
                parameters.put(dateConditions[i].substring(dateConditions[i].indexOf(':') + 1), dates[i]);
            }
        }
        if (listLikeFilter != null && !listLikeFilter.isEmpty()) {
            String or = " AND (";
            for (MemberInfo member : listLikeFilter.values()) {
                if (!isPropertyPath(member.entity + "." + member.property) || !isPropertyPath(member.param)) {
                    throw new IllegalArgumentException("Invalid filter member: " + member.entity + "." + member.property);
                }
                where.append(or).append(member.entity).append('.').append(member.property).append(" LIKE :").append(member.param.replace('.', '_'));
                parameters.put(member.param.replace('.', '_'), "%" + member.value + "%");
                or = " OR ";
            }
            where.append(')');
        }
        if (!isPropertyPath(sortedByColumn)) {
            throw new IllegalArgumentException("Invalid sort column: " + sortedByColumn);
        }
        String from = " FROM Message message LEFT OUTER JOIN message.internalMessages GroupedMessageAudit";
        Query queryCount = entityManager.createQuery("SELECT count(distinct message)" + from + where);
        Query querySelect = entityManager.createQuery("SELECT distinct message" + from + where
                + " ORDER BY message." + sortedByColumn + (isAcs ? "" : " DESC"));
        log.debug("select query {0}", querySelect);
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            queryCount.setParameter(parameter.getKey(), parameter.getValue());
            querySelect.setParameter(parameter.getKey(), parameter.getValue());
        }
        int dataSize = ((Long) queryCount.getSingleResult()).intValue();
        querySelect.setFirstResult(first);
        querySelect.setMaxResults(numberOfResults);
        return new DataPage<Message>(dataSize, first, querySelect.getResultList());
    }

    /**
     * The first internal messages of a grouped message, in the order they were stored; the list may
     * be added to.
     */
    @SuppressWarnings({"unchecked"})
    public List<GroupedMessageAudit> getFirstInternalMessages(Message message, int numberOfMessages) {
        Query query = entityManager.createQuery("FROM GroupedMessageAudit gm WHERE gm.message.id = :message_id ORDER BY gm.id");
        query.setParameter("message_id", message.getId());
        query.setMaxResults(numberOfMessages);
        return new ArrayList<GroupedMessageAudit>(query.getResultList());
    }

    /**
     * Whether an internal message of the message failed, that is carries an error text.
     */
    public boolean messageHasFailed(Long messageId) {
        Query query = entityManager.createQuery("SELECT count(gm) FROM GroupedMessageAudit gm WHERE gm.message.id = :message_id "
                + "AND gm.errorText is not null");
        query.setParameter("message_id", messageId);
        return ((Long) query.getSingleResult()) > 0;
    }

    /**
     * Accepts dot-separated Java identifiers such as "mandant.sedexId". Rejects null, empty text,
     * spaces, leading digits and empty segments.
     */
    private static boolean isPropertyPath(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        // The limit -1 keeps trailing empty segments, so "sender." yields an empty part and is
        // rejected.
        for (String part : path.split("\\.", -1)) {
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}

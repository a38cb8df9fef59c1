/*
 * Serves the administration pages: it reads audit entries, roles and mandant users, creates,
 * updates and deletes users, and pages through messages for the audit view using a JPQL filter
 * supplied by the caller. The class-level @Transactional runs every public method in a
 * transaction, so lazy associations touched inside a method can still load before the entities are
 * returned. countMessagesForAudit and selectMessagesForAudit take the same filter and parameters,
 * which lets a caller show a total and one page of the same result set.
 */
package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TemporalType;
import jakarta.persistence.TypedQuery;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AdminService {

    private static final Logger log = LoggerFactory.getLogger(AdminService.class);

    private static final String SELECT_ALL_ROLE = "FROM Role role ORDER BY role.name";

    private static final String SELECT_AUDIT_BY_MSG_ID = "FROM Audit audit "
            + "WHERE audit.message.id = :message_id "
            + "ORDER BY audit.smTimeStamp, audit.id";

    @PersistenceContext
    private EntityManager entityManager;

   public List<Audit> getAuditInfobyMsgId(Long messageId) {
        log.debug("Loading audit info for msg: {}", messageId);

        TypedQuery<Audit> querySelect = entityManager.createQuery(SELECT_AUDIT_BY_MSG_ID, Audit.class);
        querySelect.setParameter("message_id", messageId);

        return querySelect.getResultList();
    }

    public List<Role> selectAllRoles() {
        log.debug("Loading roles");
        return entityManager.createQuery(SELECT_ALL_ROLE, Role.class).getResultList();
    }

    public List<User> selectAllUsers(String sedexId) {
        log.debug("Loading users");

        List<User> users = entityManager
                .createNamedQuery("Users.selectAll", User.class)
                .setParameter("sedexId", sedexId)
                .getResultList();

        // fetch role of users
        users.forEach(user -> Hibernate.initialize(user.getRole()));

        return users;
    }

    public void updateUser(User user) {
        // Works as an upsert: a null or unknown id falls through to persisting the passed object
        // as a new user.
        User toUpdate = getUserById(user.getId());

        if (toUpdate != null) {
            log.debug("Updating user {} for mandant {}", toUpdate.getUsername(), user.getMandantSedexId());

            toUpdate.setDefaultLanguage(user.getDefaultLanguage());
            toUpdate.setFirstname(user.getFirstname());
            toUpdate.setLastname(user.getLastname());
            toUpdate.setUsername(user.getUsername());

            // An empty or null password keeps the stored one and a null role keeps the current
            // role, whereas the mandant is always copied, even when it is null.
            if (StringUtils.isNotEmpty(user.getPassword())) {
                toUpdate.setPassword(user.getPassword());
            }

            if (user.getRole() != null) {
                toUpdate.setRole(user.getRole());
            }

            toUpdate.setMandant(user.getMandant());

            entityManager.persist(toUpdate);
        } else {
            log.debug("create new user {} for mandant {}", user.getUsername(), user.getMandantSedexId());
            entityManager.persist(user);
        }
    }

    public Role getRoleById(Long id) {
        // Any persistence error is logged at debug level and turned into a null result, the same
        // as a missing row.
        try {
            return entityManager.find(Role.class, id);
        } catch (Exception ex) {
            log.debug("No Role with Id {} found", id);
        }
        return null;
    }

    public User getUserById(Long id) {
        try {
            // A null id is answered with null up front because EntityManager.find rejects a null
            // key.
            return id == null ? null : entityManager.find(User.class, id);
        } catch (Exception ex) {
            log.debug("No User with Id {} found", id);
        }
        return null;
    }

    public User getUserByName(String name, String sedexId) {
        TypedQuery<User> query = entityManager.createNamedQuery("Users.selectByName", User.class);
        query.setParameter("username", name);
        query.setParameter("sedexId", sedexId);

        // Reading a list instead of a single result returns null rather than throwing when nothing
        // matches, and returns the first match when several do.
        List<User> users = query.getResultList();
        if (!users.isEmpty()) {
            return users.get(0);
        }

        log.debug("No User with name {} found", name);
        return null;
    }

    public User getSuperUser(String name) {
        // Only users without a mandant whose roles include the one named SuperUser qualify.
        TypedQuery<User> query = entityManager
                .createQuery("FROM User u WHERE (from Role r where r.name = 'SuperUser') member of u.role AND u.mandant is null AND u.username = :username", User.class);
        query.setParameter("username", name);

        List<User> users = query.getResultList();
        if (!users.isEmpty()) {
            return users.get(0);
        }
        log.debug("No User with name {} found", name);
        return null;
    }

    public void deleteUsers(List<Long> ids) {
        User toDelete;
        // All removals share one transaction, so a runtime failure on any id rolls back the whole
        // batch.
        for (Long id : ids) {
            toDelete = getUserById(id);
            entityManager.remove(toDelete);
        }
    }

    private void addParameters(Query query, Map<String, Object> parameters) {
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            // Dates are bound as TIMESTAMP so the time of day takes part in the comparison, not
            // only the calendar day.
            if (parameter.getValue() instanceof Date d) {
                query.setParameter(parameter.getKey(), d, TemporalType.TIMESTAMP);
            } else {
                query.setParameter(parameter.getKey(), parameter.getValue());
            }
        }
    }

    public int countMessagesForAudit(String filter, Map<String, Object> parameters) {

        // The filter is inserted as raw JPQL and may refer to the aliases message and
        // GroupedMessageAudit. Counting distinct messages matters because the outer join repeats a
        // message once per internal message.
        Query queryCount = entityManager.createQuery("SELECT count(distinct message) FROM "
                + "Message message LEFT OUTER JOIN message.internalMessages GroupedMessageAudit "
                + "WHERE " + filter);
        addParameters(queryCount, parameters);
        log.debug("selectMessageForAudit: select queryCount {}", queryCount);

        // A count query yields exactly one Long row, which is narrowed to int here.
        int size = ((Long) queryCount.getResultList().get(0)).intValue();
        log.debug("selectMessageForAudit: in total {} messages", size);
        return size;
    }

    public List<Message> selectMessagesForAudit(int first, int numberOfResults, List<String> sortedByColumns, boolean isAcs, String filter,
            Map<String, Object> parameters) {

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT distinct message FROM Message message LEFT OUTER JOIN message.internalMessages GroupedMessageAudit WHERE ");
        sb.append(filter);
        sb.append(" ORDER BY ");
        String delim = "";
        // Every column gets the message alias and the same direction: for [receivedDate, id] with
        // isAcs false this appends message.receivedDate DESC, message.id DESC.
        for (String sortedByColumn : sortedByColumns) {
            sb.append(delim).append("message.").append(sortedByColumn).append(" ").append(isAcs ? "ASC" : "DESC");
            delim = ", ";
        }
        log.debug("select query {}", sb);
        Query querySelect = entityManager.createQuery(sb.toString());
        addParameters(querySelect, parameters);
        // first is the zero-based offset and numberOfResults is the page size, applied after the
        // distinct and the ordering.
        querySelect.setFirstResult(first);
        querySelect.setMaxResults(numberOfResults);

        List<Message> messages = querySelect.getResultList();

        log.debug("selectMessageForAudit: fetched {} messages", messages.size());

        for (Message message : messages) {
            // Loads each message's internal messages while the transaction is open, so callers can
            // read them after the method returns.
            Hibernate.initialize(message.getInternalMessages());
        }

        return messages;
    }
}

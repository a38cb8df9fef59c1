/*
 * Fans one workflow node out into child tokens, one for each item in a list held in a process
 * variable and each leaving transition. Each child token is saved in the session and given the
 * item in a token-local variable named by `as`. Only after every token exists is each one sent
 * along its transition. The `as` and `listVariable` properties must be set before `execute` runs.
 */
package ch.admin.smclient.bpm.util;

import ch.admin.smclient.service.DomainParameters;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

public class ForEachForkActionHandler implements ActionHandler {
	private String as;
	private String listVariable;

	protected static final String FOREACH_PREFIX = "foreach.";
	Log log = Logging.getLog(ForEachForkActionHandler.class);

	public void execute(ExecutionContext executionContext) throws Exception {
		List<String> list = initializeList(executionContext);

		Token rootToken = executionContext.getToken();
		Node node = executionContext.getNode();

		List argSets = new LinkedList();

		// Each transition gets one token per item, so 2 transitions and 3 items make 6 tokens.
		for (int i = 0; i < node.getLeavingTransitions().size(); i++) {

			Transition transition = (Transition) node.getLeavingTransitions()
					.get(i);

			// A null list makes no child tokens, so the node is not left.
			for (int j = 0; (list != null) && (j < list.size()); j++) {

				String item = list.get(j);

				String tokenNameSuffix = getTokenSuffix(item,
						executionContext.getProcessDefinition().getName());
				Token newToken = new Token(rootToken, FOREACH_PREFIX
						+ tokenNameSuffix);
				newToken.setTerminationImplicit(true);
				executionContext.getJbpmContext().getSession().save(newToken);

				// fork execution contexts
				ExecutionContext newExecutionContext = new ExecutionContext(
						newToken);

				// set auxiliary variable
				newExecutionContext.getContextInstance().createVariable(as,
						item, newToken);

				argSets.add(new Object[] { newExecutionContext, transition });
			}
		}

		// Leaving is deferred until all tokens are created, so no sibling is sent on before every
		// sibling exists.
		for (int i = 0; i < argSets.size(); i++) {
			Object[] args = (Object[]) argSets.get(i);
			node.leave((ExecutionContext) args[0], (Transition) args[1]);
		}
	}

	private String getTokenSuffix(String item, String processName) {
		DomainParameters domainParameters = DomainParameters.valueOfProcessName(processName);

		if (DomainParameters.ESCHKG.equals(domainParameters)) {
			// 255 minus the 8-character prefix is 247, so the token name stays within 255
			// characters. Only the last 247 characters of the path's file name are kept.
			int len = 255 - FOREACH_PREFIX.length();
			String truncated = StringUtils.right(FilenameUtils.getName(item),
					len);
			log.debug("truncating pathname {0} to {1}. new length {2}", item,
					truncated, truncated.length());
			return truncated;
		}

		// Other domains use the full item as the name suffix.
		return new String(item);
	}

	public String getAs() {
		return as;
	}

	public void setAs(String as) {
		this.as = as;
	}

	public String getListVariable() {
		return listVariable;
	}

	public void setListVariable(String listVariable) {
		this.listVariable = listVariable;
	}

	/**
	 * Returns the list stored under `listVariable`, or null if that variable is absent.
	 */
	protected List<String> initializeList(ExecutionContext executionContext) {

		List<String> list = (List<String>) executionContext
				.getContextInstance().getVariable(this.listVariable);
		log.debug("instance {2}. processId {0} has recipients: {1}",
				executionContext.getProcessInstance().getId(),
				Arrays.deepToString(list == null ? null : list.toArray()), this);

		return list;
	}
}

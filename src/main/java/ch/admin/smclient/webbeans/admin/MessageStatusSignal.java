/*
 * Collects message state codes into four colour sets (green, red, blue and yellow) and holds one
 * status icon path per colour. Each add method puts a code into its set. The getters hand out the
 * sets themselves, not copies, so callers share the same instances this object fills. Because the
 * sets are HashSets, adding a code twice has no effect. Nothing here stops the same code from
 * being added to several colours.
 */
package ch.admin.smclient.webbeans.admin;

import java.util.HashSet;
import java.util.Set;

/**
 * Handles signalisation of message status
 * 
 */

public class MessageStatusSignal {

	private Set<Integer> currentGreenSet;

	private Set<Integer> currentRedSet;

	private Set<Integer> currentBlueSet;

	private Set<Integer> currentYellowSet;

	/**
	 * The icon paths are public final instance fields, not static ones, so they are read through
	 * an instance.
	 */
	public final String PATH_STATUSICON_RED = "/img/statusicon-red.gif";

	public final String PATH_STATUSICON_GREEN = "/img/statusicon-green.gif";

	public final String PATH_STATUSICON_BLUE = "/img/statusicon-blue.gif";

	public final String PATH_STATUSICON_YELLOW = "/img/statusicon-yellow.gif";

	public MessageStatusSignal() {
		this.currentGreenSet = new HashSet<Integer>();
		this.currentRedSet = new HashSet<Integer>();
		this.currentBlueSet = new HashSet<Integer>();
		this.currentYellowSet = new HashSet<Integer>();
	}

	/**
	 * Adds the code to the blue set. If the field is null, a new set is created first. A code
	 * already present leaves the set unchanged.
	 */
	public void addToCurrentBlueSet(Integer messageStateCode) {
		if (currentBlueSet != null) {
			this.currentBlueSet.add(messageStateCode);
		} else {
			this.currentBlueSet = new HashSet<Integer>();
			this.currentBlueSet.add(messageStateCode);
		}
	}

	public void addToCurrentYellowSet(Integer messageStateCode) {
		if (currentYellowSet != null) {
			this.currentYellowSet.add(messageStateCode);
		} else {
			this.currentYellowSet = new HashSet<Integer>();
			this.currentYellowSet.add(messageStateCode);
		}
	}

	public void addToCurrentGreenSet(Integer messageStateCode) {
		if (currentGreenSet != null) {
			this.currentGreenSet.add(messageStateCode);
		} else {
			this.currentGreenSet = new HashSet<Integer>();
			this.currentGreenSet.add(messageStateCode);
		}
	}

	public void addToCurrentRedSet(Integer messageStateCode) {
		if (currentRedSet != null) {
			this.currentRedSet.add(messageStateCode);
		} else {
			this.currentRedSet = new HashSet<Integer>();
			this.currentRedSet.add(messageStateCode);
		}
	}

	/**
	 * @return the currentYellowSet
	 */
	public Set<Integer> getCurrentYellowSet() {
		// Returns the live set, so later add calls are visible through a reference obtained
		// earlier.
		return currentYellowSet;
	}

	/**
	 * @return the currentBlueSet
	 */
	public Set<Integer> getCurrentBlueSet() {
		return currentBlueSet;
	}

	/**
	 * @return the currentGreenSet
	 */
	public Set<Integer> getCurrentGreenSet() {
		return currentGreenSet;
	}

	/**
	 * @return the currentRedSet
	 */
	public Set<Integer> getCurrentRedSet() {
		return currentRedSet;
	}
}

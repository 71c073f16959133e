// Stand-in for Cling's org.fourthline.cling.model.action.ActionInvocation: named by the app's ActionListener only.
package org.fourthline.cling.model.action;

/**
 * Empty here; Cling's carries the action, its input and output values and any failure.
 */
public class ActionInvocation {
}

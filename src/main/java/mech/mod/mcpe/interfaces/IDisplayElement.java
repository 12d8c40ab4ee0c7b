/*
 * Declares one no-argument, no-result method, displayElement, for implementers.
 */
package mech.mod.mcpe.interfaces;

public interface IDisplayElement {
    void displayElement();
}

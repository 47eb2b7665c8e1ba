/*
 * Empty abstract class in the ezview package with no declared members.
 */
package com.alvario.easyview.ezview;

public abstract class AbstractEzViewMeasure {
}

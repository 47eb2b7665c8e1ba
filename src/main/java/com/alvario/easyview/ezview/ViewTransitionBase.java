/*
 * Empty abstract base with no members, holding no state or behaviour itself.
 */
package com.alvario.easyview.ezview;

public abstract class ViewTransitionBase {
}

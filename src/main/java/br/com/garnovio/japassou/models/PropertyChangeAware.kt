/*
 * Base class whose subclasses fire property-change events through the protected support object,
 * which names this instance as the source. Outside code adds and removes listeners through the two
 * delegating methods.
 */
package br.com.garnovio.japassou.models

import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport

open class PropertyChangeAware {
    protected val propertyChangeSupport = PropertyChangeSupport(this)

    fun addPropertyChangeListener(listener: PropertyChangeListener) {
        propertyChangeSupport.addPropertyChangeListener(listener)
    }

    fun removePropertyChangeListener(listener: PropertyChangeListener) {
        propertyChangeSupport.removePropertyChangeListener(listener)
    }
}

/*
 * A base service that a presenter attaches through attachService; it adds no members.
 */
package br.com.garnovio.japassou.bases

import br.com.garnovio.japassou.services.ParentService

open class BaseViewService : ParentService()

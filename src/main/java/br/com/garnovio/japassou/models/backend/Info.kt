package br.com.garnovio.japassou.models.backend

/**
 * The Trensurb operating status the backend serves is the trensurb Informacao model.
 */
typealias Info = br.com.garnovio.japassou.empresas.trensurb.models.Informacao

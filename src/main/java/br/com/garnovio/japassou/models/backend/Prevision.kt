package br.com.garnovio.japassou.models.backend

/**
 * The arrival predictions the backend serves for a TEU stop are the teu Previsao model.
 */
typealias Prevision = br.com.garnovio.japassou.empresas.teu.models.Previsao

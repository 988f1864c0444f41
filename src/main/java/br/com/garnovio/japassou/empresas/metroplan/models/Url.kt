/*
 * Endpoint constants for this company. search takes two %s values in order. searchHorarios and
 * itinerario are base paths that get further segments appended.
 */
package br.com.garnovio.japassou.empresas.metroplan.models

class Url  {
	val search = "http://www.metroplan.rs.gov.br/ajax/maskServicos.php?caminho=rodoviario&valor1=linhas_empresa&valor2=%s&valor3=%s"
	val searchHorarios = "http://www.metroplan.rs.gov.br/linhasitinerariospesquisa/H%C3%B3rario/Rodovi%C3%A1rio/REGI%C3%83O%20METROPOLITANA%20DE%20PORTO%20ALEGRE/"
	val itinerario = "http://www.metroplan.rs.gov.br/linhasitinerariospesquisa/Itiner\u00e1rio/Rodovi\u00e1rio/REGI\u00c3O METROPOLITANA DE PORTO ALEGRE/"
	val sac = ""
	val sacSend = ""
}

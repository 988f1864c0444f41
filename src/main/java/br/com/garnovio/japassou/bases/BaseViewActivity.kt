/*
 * A base activity whose open methods are empty callbacks. A presenter holding this view can call
 * them after loading each kind of data, such as lines, days, hours, companies, stops or forecasts.
 * Subclasses override only the ones they show, and the rest do nothing. Most take an optional
 * message; updateShortcuts takes none, shareUpdate takes a nullable FoundData and
 * updateSharesCount takes a count.
 */
package br.com.garnovio.japassou.bases

import br.com.garnovio.japassou.AppParentCompatActivity
import br.com.garnovio.japassou.models.FoundData

open class BaseViewActivity: AppParentCompatActivity() {
    /**
     * The empty default message lets callers invoke these without arguments.
     */
    open fun updateMenuLinhas(message: String = "") {}
    open fun updateInfo(message: String = "") {}
    open fun updateContato(message: String = "") {}
    open fun updateLinhas(message: String = "") {}
    open fun updateDias(message: String = "") {}
    open fun updateHoras(message: String = "") {}
    open fun updateEmpresas(message: String = "") {}
    open fun updateProximas(message: String = "") {}
    open fun updateDestinos(message: String = "") {}
    open fun updateCompanies(message: String = "") {}
    open fun updateGrupos(message: String = "") {}
    open fun updateOrigens(message: String = "") {}
    open fun updateDatas(message: String = "") {}
    open fun updateHorarios(message: String = "") {}
    open fun updateTrajetos(message: String = "") {}
    open fun updateCidades(message: String = "") {}
    open fun updateServicos(message: String = "") {}
    open fun updateLinesWithCar(message: String = "") {}
    open fun updateTipos(message: String = "") {}
    open fun updateRuas(message: String = "") {}
    open fun updateLocations(message: String = "") {}
    open fun updateSentidos(message: String = "") {}
    open fun updateParadas(message: String = "") {}
    open fun updatePrevisoes(message: String = "") {}
    open fun updateShortcuts() {}
    open fun updateCodigos(message: String = "") {}
    open fun updateMenus(message: String = "") {}
    open fun shareUpdate(fd: FoundData?) {}
    open fun updateSharesCount(count: Int) {}
    open fun updatePesquisas(message: String = "") {}
    open fun updateStations(message: String = "") {}
}

/*
 * Holds the selection state of a schedule screen: the chosen type, city, line, sub-line, stop,
 * schedule and the lists they are picked from. Each is a public field that also has a getter and
 * setter. Loading methods start a coroutine that calls a suspend routine or HorariosModel, which
 * is built with a reference back to this presenter. Nearby points need one GPS fix first:
 * retrieveProximasAsync asks for a single update, and onLocationChanged starts the follow-up work.
 * The two filter methods sort the loaded horarios and write each item's rank back into its pos
 * field.
 */
package br.com.garnovio.japassou.empresas.teu.mvp

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import br.com.garnovio.japassou.bases.BasePresenter
import br.com.garnovio.japassou.empresas.teu.models.Qro
import br.com.garnovio.japassou.empresas.teu.models.Sublinha
import br.com.garnovio.japassou.empresas.traversal.models.TicketBase
import br.com.garnovio.japassou.models.backend.Base
import br.com.garnovio.japassou.models.backend.BusStop
import br.com.garnovio.japassou.models.backend.City
import br.com.garnovio.japassou.models.backend.Line
import br.com.garnovio.japassou.models.backend.Point
import br.com.garnovio.japassou.models.backend.Prevision
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.models.backend.Track

import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.jetbrains.anko.locationManager

/**
 * Only onLocationChanged does any work as a LocationListener. The other three callbacks are empty,
 * so a disabled provider or a status change is silently ignored.
 */
class HorariosPresenter : BasePresenter(),
    LocationListener {

    /**
     * The model is created along with the presenter and handed this instance. It is a var, so it
     * can be replaced before any retrieval runs.
     */
    internal var model: HorariosModel = HorariosModel( this )

    @JvmField var key: String = ""
    /**
     * The single selections start as empty instances rather than null, so reading one before it is
     * chosen gives a blank object instead of a crash.
     */
    @JvmField var tipo: Base = Base()
    @JvmField var cidade: City = City()
    @JvmField var linha: Line = Line()
    @JvmField var sublinha: Sublinha = Sublinha()
    @JvmField var qro: Qro = Qro()
    @JvmField var parada: BusStop = BusStop()
    @JvmField var proxima: Point = Point()
    @JvmField var previsao: Prevision = Prevision()
    @JvmField var horario: Schedule = Schedule()
    @JvmField var tickets: List<TicketBase> = ArrayList()

    @JvmField var phone: String = ""
    @JvmField var car: Point = Point()
    /**
     * This is the only nullable field and stays null until setLocal assigns a position.
     */
    @JvmField var local: LatLng? = null
    /**
     * Every list starts empty, so code that reads a list before its data loads sees zero items.
     */
    @JvmField var tipos: MutableList<Base> = ArrayList()
    @JvmField var cidades: MutableList<City> = ArrayList()
    @JvmField var linhas: MutableList<Line> = ArrayList()
    @JvmField var sublinhas: List<Sublinha> = ArrayList()
    @JvmField var qros: List<Qro> = ArrayList()
    @JvmField var paradas: MutableList<BusStop> = ArrayList()
    @JvmField var proximas: MutableList<Point> = ArrayList()
    @JvmField var previsoes: MutableList<Prevision> = ArrayList()
    @JvmField var horarios: MutableList<Schedule> = ArrayList()
    @JvmField var itinerarios: MutableList<Track> = ArrayList()
    @JvmField var cars: MutableList<Point> = ArrayList()
    @JvmField var message: String = ""

    fun getKey(): String {
        return key
    }

    fun setKey(key: String) {
        this.key = key
    }

    fun getTipo(): Base {
        return tipo
    }

    fun setTipo(tipo: Base) {
        this.tipo = tipo
    }

    fun getCidade(): City {
        return cidade
    }

    fun setCidade(cidade: City) {
        this.cidade = cidade
    }

    fun getLinha(): Line {
        return linha
    }

    fun setLinha(linha: Line) {
        this.linha = linha
    }

    fun getSublinha(): Sublinha {
        return sublinha
    }

    fun setSublinha(sublinha: Sublinha) {
        this.sublinha = sublinha
    }

    fun getQro(): Qro {
        return qro
    }

    fun setQro(qro: Qro) {
        this.qro = qro
    }

    fun getParada(): BusStop {
        return parada
    }

    fun setParada(parada: BusStop ) {
        this.parada = parada
    }

    fun getProxima(): Point {
        return proxima
    }

    fun setProxima(proxima: Point ) {
        this.proxima = proxima
    }

    fun getPrevisao(): Prevision {
        return previsao
    }

    fun setPrevisao(previsao: Prevision ) {
        this.previsao = previsao
    }

    fun getHorario(): Schedule {
        return horario
    }

    fun setHorario(horario: Schedule ) {
        this.horario = horario
    }

    fun getTickets(): List<TicketBase> {
        return tickets
    }

    fun setTickets(tickets: List<TicketBase> ) {
        this.tickets = tickets
    }

    fun getPhone(): String {
        return phone
    }

    fun setPhone(phone: String ) {
        this.phone = phone
    }

    fun getCar(): Point {
        return car
    }

    fun setCar(car: Point ) {
        this.car = car
    }

    fun getLocal(): LatLng? {
        return local
    }

    fun setLocal(local: LatLng? ) {
        this.local = local
    }

    /**
     * The list comes back typed read-only, but it is the presenter's own mutable instance, so
     * later changes made here are visible to the caller.
     */
    fun getTipos(): List<Base> {
        return tipos
    }

    fun setTipos(tipos: MutableList<Base> ) {
        this.tipos = tipos
    }

    fun getCidades(): List<City> {
        return cidades
    }

    fun setCidades(cidades: MutableList<City> ) {
        this.cidades = cidades
    }

    fun getLinhas(): List<Line> {
        return linhas
    }

    fun setLinhas(linhas: MutableList<Line> ) {
        this.linhas = linhas
    }

    fun getSublinhas(): List<Sublinha> {
        return sublinhas
    }

    fun setSublinhas(sublinhas: List<Sublinha> ) {
        this.sublinhas = sublinhas
    }

    fun getQros(): List<Qro> {
        return qros
    }

    fun setQros(qros: List<Qro> ) {
        this.qros = qros
    }

    fun getParadas(): List<BusStop> {
        return paradas
    }

    fun setParadas(paradas: MutableList<BusStop> ) {
        this.paradas = paradas
    }

    fun getProximas(): List<Point> {
        return proximas
    }

    fun setProximas(proximas: MutableList<Point> ) {
        this.proximas = proximas
    }

    fun getPrevisoes(): List<Prevision> {
        return previsoes
    }

    fun setPrevisoes(previsoes: MutableList<Prevision> ) {
        this.previsoes = previsoes
    }

    fun getHorarios(): List<Schedule> {
        return horarios
    }

    fun setHorarios(horarios: MutableList<Schedule> ) {
        this.horarios = horarios
    }

    fun getItinerarios(): List<Track> {
        return itinerarios
    }

    fun setItinerarios(itinerarios: MutableList<Track> ) {
        this.itinerarios = itinerarios
    }

    fun getCars(): List<Point> {
        return cars
    }

    fun setCars(cars: MutableList<Point> ) {
        this.cars = cars
    }

    fun getMessage(): String {
        return message
    }

    fun setMessage(message: String ) {
        this.message = message
    }

    /**
     * launch returns the Job, which lets the caller cancel the load or wait for it.
     */
    fun retrieveTiposAsync() = launch { retrieveTiposAsync1() }

    fun retrieveCidadesAsync() = launch { retrieveCidadesAsync1() }

    // The position arrives later through onLocationChanged
    fun retrieveProximasAsync() {

        // If the activity or its location manager is null, no request is made and
        // onLocationChanged never runs. A null looper makes Android deliver the fix on the calling
        // thread's Looper, so this must run on a thread that has one. The app also needs
        // fine-location permission, or the platform throws SecurityException.
        activity?.locationManager?.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null)
    }

    override fun onLocationChanged( loc: Location ) {

        // The fix arrives on a Looper thread, so the heavier processing is moved into a coroutine.
        launch { locationChangedCoroutine( loc ) }
    }

    override fun onStatusChanged( p0: String?, p1: Int, p2: Bundle? ) {

    }

    override fun onProviderEnabled( provider: String ) {

    }

    override fun onProviderDisabled( provider: String ) {

    }

    fun retrieveLinhasAsync() = launch { retrieveLinhasAsync1() }

    fun retrieveHorariosAsync() = launch { retrieveHorariosAsync1() }

    /**
     * Inside launch, this is the new CoroutineScope, not the presenter, so that scope is what the
     * routine receives.
     */
    fun retrievePrevisoesWithHorariosAsync() = launch { retrievePrevisoesWithHorariosAsync(this) }

    /**
     * The listener defaults to a no-op, so callers that only want the data refreshed can leave it
     * out.
     */
    fun refreshPrevisoesAsync(
        listener: () -> Unit = {}
    ) = launch { refreshPrevisoesAsyncCoroutine(listener) }

    /**
     * This suspend variant runs in the caller's coroutine instead of launching one, so the caller
     * decides the context and waits for completion.
     */
    suspend fun refreshPrevisoes() {

        model.retrievePrevisoes()
    }

    /**
     * The schedule is passed in explicitly here, while retrieveItinerario below uses the current
     * horario field instead.
     */
    fun retrieveItinerariosAsync(
        h: Schedule,
        listener: () -> Unit = {}
    ) = launch { retrieveItinerariosAsync2(h, listener) }

    suspend fun retrieveItinerario() {

        model.retrieveItinerarios(horario)
    }

    fun retrieveCarsAsync(
        listener: () -> Unit = {}
    ) = launch { retrieveCarsAsyncCoroutine(listener) }

    suspend fun retrieveCars() {

        model.retrieveCars()
    }

    fun retrieveMaps(
        listener: (List<LatLng>) -> Unit
    ) {

        val list = ArrayList<LatLng>()

        // At least one track must already be loaded, because element 0 is read without a check.
        // Only that first track's points are converted.
        for (i in itinerarios[0].points) {

            list.add(LatLng(i.lat, i.lng))
        }

        // The listener is called synchronously, before retrieveMaps returns.
        listener(list)
    }

    fun filterHorarios(
        dia: String,
        sentido: String
    ): List<Schedule> {

        // The list keeps only schedules that match both the day and the direction, then orders
        // them by hour and breaks ties by signpost.
        val list = horarios
            .asSequence()
            .filter { it.day == dia && it.direction == sentido }
            .sortedWith(compareBy(
                { it.hour },
                { it.signpost }
            ))
            .toMutableList()

        // pos is written onto the shared Schedule objects that horarios also holds. A later call
        // with another day or direction renumbers them. For example, three matches get pos 0, 1
        // and 2 in sorted order.
        val result = list.mapIndexed { index, item -> item.pos = index; item }.toMutableList()

        // Both branches return a new list, never horarios itself.
        return if (result.isEmpty()) ArrayList() else result
    }

    fun filterPrevisoes(): List<Schedule> {

        // Unlike filterHorarios, nothing is filtered out. Every schedule is ordered by hour as an
        // Int, then by city1, then by signpost.
        val list = horarios
            .asSequence()
            .sortedWith(compareBy(
                { it.hour.toInt() },
                { it.city1 },
                { it.signpost }
            ))
            .toMutableList()

        // This renumbers pos across the whole list and overwrites any ranks set earlier by
        // filterHorarios.
        val result = list.mapIndexed { index, item -> item.pos = index; item }.toMutableList()

        return if (result.isEmpty()) ArrayList() else result
    }
}

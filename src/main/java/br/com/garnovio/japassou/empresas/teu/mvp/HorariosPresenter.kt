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

class HorariosPresenter : BasePresenter(),
    LocationListener {

    private var model: HorariosModel = HorariosModel( this )

    /**
     * All fields start as empty objects or lists, so only local can be null when read.
     */
    private var key: String = ""
    private var tipo: Base = Base()
    private var cidade: City = City()
    private var linha: Line = Line()
    private var sublinha: Sublinha = Sublinha()
    private var qro: Qro = Qro()
    private var parada: BusStop = BusStop()
    private var proxima: Point = Point()
    private var previsao: Prevision = Prevision()
    private var horario: Schedule = Schedule()
    private var tickets: List<TicketBase> = ArrayList()

    private var phone: String = ""
    private var car: Point = Point()
    private var local: LatLng? = null
    private var tipos: List<Base> = ArrayList()
    private var cidades: List<City> = ArrayList()
    private var linhas: List<Line> = ArrayList()
    private var sublinhas: List<Sublinha> = ArrayList()
    private var qros: List<Qro> = ArrayList()
    private var paradas: List<BusStop> = ArrayList()
    private var proximas: List<Point> = ArrayList()
    private var previsoes: List<Prevision> = ArrayList()
    private var horarios: List<Schedule> = ArrayList()
    private var itinerarios: List<Track> = ArrayList()
    private var cars: List<Point> = ArrayList()
    private var message: String = ""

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

    fun getTipos(): List<Base> {
        return tipos
    }

    fun setTipos(tipos: List<Base> ) {
        this.tipos = tipos
    }

    fun getCidades(): List<City> {
        return cidades
    }

    fun setCidades(cidades: List<City> ) {
        this.cidades = cidades
    }

    fun getLinhas(): List<Line> {
        return linhas
    }

    fun setLinhas(linhas: List<Line> ) {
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

    fun setParadas(paradas: List<BusStop> ) {
        this.paradas = paradas
    }

    fun getProximas(): List<Point> {
        return proximas
    }

    fun setProximas(proximas: List<Point> ) {
        this.proximas = proximas
    }

    fun getPrevisoes(): List<Prevision> {
        return previsoes
    }

    fun setPrevisoes(previsoes: List<Prevision> ) {
        this.previsoes = previsoes
    }

    fun getHorarios(): List<Schedule> {
        return horarios
    }

    fun setHorarios(horarios: List<Schedule> ) {
        this.horarios = horarios
    }

    fun getItinerarios(): List<Track> {
        return itinerarios
    }

    fun setItinerarios(itinerarios: List<Track> ) {
        this.itinerarios = itinerarios
    }

    fun getCars(): List<Point> {
        return cars
    }

    fun setCars(cars: List<Point> ) {
        this.cars = cars
    }

    fun getMessage(): String {
        return message
    }

    fun setMessage(message: String ) {
        this.message = message
    }

    fun retrieveTiposAsync() = launch {

        var job: Deferred<Unit>? = null

        // When offline, job stays null. Then no progress is shown and no listener or success
        // callback runs.
        if (getView().connected) {

            job = async(Dispatchers.Default) { model.retrieveTipos()}
        }

        if (job != null) {

            getView().progress(getActivity(), true, job )
            getView().progress(getActivity(), false, job )
        }
    }

    fun retrieveCidadesAsync() = launch {

        var job: Deferred<Unit>? = null

        if (getView().connected) {

            job = async(Dispatchers.Default) { model.retrieveCidades()}
        }

        if (job != null) {

            getView().progress(getActivity(), true, job )
            getView().progress(getActivity(), false, job )
        }
    }

    // The position arrives later through onLocationChanged
    fun retrieveProximasAsync() {

        // A null looper delivers the callback on the calling thread, so that thread needs a
        // Looper. Without an activity, no request is made and onLocationChanged never runs.
        getActivity()?.locationManager?.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null)
    }

    override fun onLocationChanged( loc: Location ) {

        launch {

            var job: Deferred<Unit>? = null

            if (getView().connected) {

                // The fix from this single update is passed straight to the model; no fix is kept
                // in local.
                job = async(Dispatchers.Default) { model.retrieveProximas( loc )}
            }

            if (job != null) {

                getView().progress(getActivity(), true, job )
                // The success callback runs between the two progress calls, after the first one
                // returns.
                getView().onProximasSuccess()
                getView().progress(getActivity(), false, job )
            }
        }
    }

    /**
     * Provider status changes are ignored. Nothing here retries or reports when GPS is
     * unavailable.
     */
    override fun onStatusChanged( p0: String?, p1: Int, p2: Bundle? ) {

    }

    override fun onProviderEnabled( provider: String ) {

    }

    override fun onProviderDisabled( provider: String ) {

    }

    fun retrieveLinhasAsync() = launch {

        var job: Deferred<Unit>? = null

        if (getView().connected) {

            job = async(Dispatchers.Default) { model.retrieveLinhas()}
        }

        if (job != null) {

            getView().progress(getActivity(), true, job )
            getView().progress(getActivity(), false, job )
        }
    }

    fun retrieveHorariosAsync() = launch {

        var job: Deferred<Unit>? = null

        if (getView().connected) {

            job = async(Dispatchers.Default) { model.retrieveHorarios()}
        }

        if (job != null) {

            getView().progress(getActivity(), true, job )
            getView().progress(getActivity(), false, job )
        }
    }

    fun retrievePrevisoesWithHorariosAsync() = launch {

        var job: Deferred<Unit>? = null

        if (getView().connected) {

            job = async(Dispatchers.Default) {

                model.retrievePrevisoes()

                // Bus data is copied only when the selected stop reports previsions; otherwise the
                // schedules keep whatever bus fields they already had.
                if (parada.previsoes) {

                    for (i in previsoes) {

                        // Each prevision is matched to the schedules of its day and route. When
                        // two previsions share a day and route, the later one in the list
                        // overwrites the earlier one's values on the same schedules.
                        for (j in filterHorarios( i.day, i.route )) {

                            // These writes change the Schedule objects held in horarios, so every
                            // other view of those schedules sees the bus data, and they happen off
                            // the main thread on Dispatchers.Default.
                            j.code = i.id
                            j.busCode = i.code
                            j.busDeck = i.deck
                            j.busStatus = i.status
                            j.busSpeed = i.speed
                            j.busDate = i.date
                        }
                    }
                }
            }
        }

        if (job != null) {

            getView().progress(getActivity(), true, job )
            getView().progress(getActivity(), false, job )
        }
    }

    fun refreshPrevisoesAsync(
        listener: () -> Unit = {}
    ) = launch {

        var job: Deferred<Unit>? = null

        if (getView().connected) {

            job = async(Dispatchers.Default) { refreshPrevisoes()}
        }

        if (job != null) {

            getView().progress(getActivity(), true, job )
            // The listener runs only when a job was started, so callers get no call at all when
            // offline.
            listener()
            getView().progress(getActivity(), false, job )
        }
    }

    suspend fun refreshPrevisoes() {

        model.retrievePrevisoes()
    }

    fun retrieveItinerariosAsync(
        h: Schedule,
        listener: () -> Unit = {}
    ) = launch {

        var job: Deferred<Unit>? = null

        if (getView().connected) {

            job = async(Dispatchers.Default) { retrieveItinerario()}
        }

        if (job != null) {

            getView().progress(getActivity(), true, job )
            listener()
            getView().progress(getActivity(), false, job )
        }
    }

    suspend fun retrieveItinerario() {

        model.retrieveItinerarios()
    }

    fun retrieveCarsAsync(
        listener: () -> Unit = {}
    ) = launch {

        var job: Deferred<Unit>? = null

        if (getView().connected) {

            job = async(Dispatchers.Default) { retrieveCars()}
        }

        if (job != null) {

            getView().progress(getActivity(), true, job )
            listener()
            getView().progress(getActivity(), false, job )
        }
    }

    suspend fun retrieveCars() {

        model.retrieveCars()
    }

    fun retrieveMaps(
        listener: (List<LatLng>) -> Unit
    ) {

        val list = ArrayList<LatLng>()

        // Only the first itinerary's points are drawn, in their stored order. An empty itinerarios
        // list throws IndexOutOfBoundsException.
        for (i in itinerarios[0].points) {

            list.add(LatLng(i.lat, i.lng))
        }

        listener(list)
    }

    fun filterHorarios(
        dia: String,
        sentido: String
    ): List<Schedule> {

        // Keeps only the schedules for the given day and direction, ordered by hour and then by
        // signpost.
        val list = horarios
            .asSequence()
            .filter { it.day == dia && it.direction == sentido }
            .sortedWith(compareBy(
                { it.hour },
                { it.signpost }
            ))
            .toMutableList()

        // pos is written onto the shared Schedule objects, so it holds the index from whichever
        // filter ran last. For example, entries sorted as (7, A), (7, B), (8, A) get pos 0, 1 and
        // 2.
        val result = list.mapIndexed { index, item -> item.pos = index; item }.toMutableList()

        // A search with no matches returns a new empty list rather than the filtered one.
        return if (result.isEmpty()) ArrayList() else result
    }

    fun filterPrevisoes(): List<Schedule> {

        // Orders every schedule, with no day or direction filter, by hour through toInt(), then
        // city1, then signpost.
        val list = horarios
            .asSequence()
            .sortedWith(compareBy(
                { it.hour.toInt() },
                { it.city1 },
                { it.signpost }
            ))
            .toMutableList()

        // pos is rewritten here as well, which replaces the indices set by filterHorarios on the
        // same objects.
        val result = list.mapIndexed { index, item -> item.pos = index; item }.toMutableList()

        return if (result.isEmpty()) ArrayList() else result
    }
}

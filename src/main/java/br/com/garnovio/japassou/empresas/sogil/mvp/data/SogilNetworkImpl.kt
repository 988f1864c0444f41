/*
 * Wraps each endpoint of an authenticated Retrofit service in a suspend function that awaits the
 * call and turns the response's result field back into a JSON string through the shared json
 * instance. A null result is returned as an empty string. The lookup chain runs from types through
 * sources, destinations, days, services, lines, schedules and routes, each call taking the IDs
 * chosen at the earlier steps. Several of these steps switch to a shorter service overload when no
 * destination is given.
 */
package br.com.garnovio.japassou.empresas.sogil.mvp.data

import br.com.garnovio.japassou.data.network.RetrofitBuilder
import br.com.garnovio.japassou.data.network.requests.CarRequest
import br.com.garnovio.japassou.extensions.json
import br.com.garnovio.japassou.models.backend.Ticket
import br.com.garnovio.japassou.models.backend.Track
import br.com.garnovio.japassou.models.backend.Trip

import kotlinx.serialization.encodeToString

class SogilNetworkImpl : SogilNetwork {
  /**
   * Built once per instance with the auth-enabled builder, so every fetch below goes through this
   * one service object.
   */
  private val service: SogilService = RetrofitBuilder.createServiceWithAuth<SogilService>()

  override suspend fun fetchTypes(): String {
    val response = service.typesAsync().await()
    // An empty string stands for a null result; any other value is encoded by its own static type.
    return if (response.result == null) "" else json.encodeToString(response.result)
  }

  override suspend fun fetchSources(typeID: String): String {
    val response = service.sourcesAsync(typeID).await()
    return if (response.result == null) "" else json.encodeToString(response.result)
  }

  override suspend fun fetchDestinations(typeID: String, sourceID: String): String {
    val response = service.destinationsAsync(typeID, sourceID).await()
    return if (response.result == null) "" else json.encodeToString(response.result)
  }

  override suspend fun fetchDays(typeID: String, sourceID: String, destinationID: String): String {
    // An empty destinationID selects the overload without it: typeID "1", sourceID "2" and
    // destinationID "" end up as daysAsync("1", "2").
    val response = if (destinationID.isNotEmpty()) {
      service.daysAsync(typeID, sourceID, destinationID).await()
    } else {
      service.daysAsync(typeID, sourceID).await()
    }
    return if (response.result == null) "" else json.encodeToString(response.result)
  }

  override suspend fun fetchServices(
    typeID: String,
    sourceID: String,
    destinationID: String,
    dayID: String
  ): String {
    val response = service.servicesAsync(typeID, sourceID, destinationID, dayID).await()
    return if (response.result == null) "" else json.encodeToString(response.result)
  }

  override suspend fun fetchLines(
    typeID: String,
    sourceID: String,
    destinationID: String,
    dayID: String,
    serviceID: String
  ): String {
    // Without a destination, this overload also drops serviceID, so only typeID, sourceID and
    // dayID reach the service.
    val response = if (destinationID.isNotEmpty()) {
      service.linesAsync(typeID, sourceID, destinationID, dayID, serviceID).await()
    } else {
      service.linesAsync(typeID, sourceID, dayID).await()
    }
    return if (response.result == null) "" else json.encodeToString(response.result)
  }

  override suspend fun fetchSchedules(
    typeID: String,
    sourceID: String,
    destinationID: String,
    dayID: String,
    serviceID: String,
    lineID: String
  ): String {
    // Branches like fetchLines, but lineID is still passed while destinationID and serviceID are
    // dropped.
    val response = if (destinationID.isNotEmpty()) {
      service.schedulesAsync(typeID, sourceID, destinationID, dayID, serviceID, lineID).await()
    } else {
      service.schedulesAsync(typeID, sourceID, dayID, lineID).await()
    }

    return if (response.result == null) "" else json.encodeToString(response.result)
  }

  override suspend fun fetchRoutes(
    typeID: String,
    sourceID: String,
    destinationID: String,
    dayID: String,
    serviceID: String,
    lineID: String
  ): String {

    // Mirrors fetchSchedules: an empty destinationID sends only typeID, sourceID, dayID and
    // lineID.
    val response = if (destinationID.isNotEmpty()) {
      service.routesAsync(typeID, sourceID, destinationID, dayID, serviceID, lineID).await()
    } else {
      service.routesAsync(typeID, sourceID, dayID, lineID).await()
    }

    return if (response.result == null) "" else json.encodeToString(response.result)
  }


  override suspend fun fetchTracks(variantID: String): String {
    val response = service.tracksAsync(variantID).await()

    // The explicit List<Track> type argument fixes which serializer encodes the result.
    return if (response.result == null) "" else json.encodeToString<List<Track>>(response.result)
  }

  override suspend fun fetchTickets(): String {
    val response = service.ticketsAsync().await()

    // As in fetchTracks, the serializer is pinned to a list of Ticket.
    return if (response.result == null) "" else json.encodeToString<List<Ticket>>(response.result)
  }

  override suspend fun fetchCars(): String {
    val response = service.carsAsync().await()

    return if (response.result == null) "" else json.encodeToString(response.result)
  }

  override suspend fun fetchStaticlines(): String {
    val response = service.staticlinesAsync().await()

    return if (response.result == null) "" else json.encodeToString(response.result)
  }

  /**
   * The request body goes to the service as given, and the result is encoded as a list of Trip.
   */
  override suspend fun fetchTrips(body: CarRequest): String {
    val response = service.tripsAsync(body).await()

    return if (response.result == null) "" else json.encodeToString<List<Trip>>(response.result)
  }

  override suspend fun fetchPositions(carID: String): String {
    val response = service.positionsAsync(carID).await()

    return if (response.result == null) "" else json.encodeToString(response.result)
  }
}

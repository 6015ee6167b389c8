package ai.melrenor.pubconsent.repository

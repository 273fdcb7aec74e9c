/*
 * Sends events to Kafka as JSON strings through one KafkaProducer that the whole class shares.
 * init must run before pushEvent, because pushEvent uses the shared producer and never creates it.
 */
package com.mitetec.nextevent.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mitetec.nextevent.enums.TargetType;
import com.mitetec.nextevent.event.Event;
import com.mitetec.nextevent.service.core.ProducerService;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class ProducerServiceImpl implements ProducerService {
	
	/**
	 * Shared by every instance; init sets it once and never replaces it.
	 */
	private static KafkaProducer<String, String> producer = null;
	
	public static synchronized void init(Properties prop){
		if(producer!=null)
			return;
		producer = createNewProducer(prop);
	}

	private static KafkaProducer<String, String> createNewProducer(Properties prop) {
		 return new KafkaProducer<String, String>(prop);
	}

	@Override
	public void pushEvent(Properties prop,Event event) throws Exception {
		if(event.getTargetType().equals(TargetType.kafka)) {
			
			// The topic defaults to the event type; a non-blank target overrides it and is used
			// untrimmed, so a target of " orders " stays " orders ".
			String topic = event.getEventType();
			ObjectMapper mapper = new ObjectMapper();
			if(event.getTarget() != null && !event.getTarget().trim().equals(""))
				topic = event.getTarget();
			if(event.getTargetPartition() != null &&  !event.getTargetPartition().equals(""))
				prop.put("partitioner.class", event.getTargetPartition());
			// Jackson serializes the whole event as the record value, and no key is set; flush
			// then waits until the record is sent.
			producer.send(new ProducerRecord<String, String>(topic,mapper.writeValueAsString(event)));
		    producer.flush();
		}
		
	}
}
